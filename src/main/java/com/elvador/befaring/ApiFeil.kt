package com.elvador.befaring

/**
 * Feil fra backend-API.
 */
class ApiFeil(melding: String) : Exception(melding)
