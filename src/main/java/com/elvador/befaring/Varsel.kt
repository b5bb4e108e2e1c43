/*
 * Holds three serializable text fields, each defaulting to empty, so JSON lacking any of those
 * keys still decodes.
 */
package com.elvador.befaring

import kotlinx.serialization.Serializable

@Serializable
data class Varsel(
    val kode: String = "",
    val alvor: String = "",
    val melding: String = "",
)
