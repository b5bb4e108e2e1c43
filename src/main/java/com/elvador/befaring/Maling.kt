/*
 * Serializable measurement record; every field has a default, so partial data decodes.
 */
package com.elvador.befaring

import kotlinx.serialization.Serializable

@Serializable
data class Maling(
    val type: String = "",
    val verdi: Double = 0.0,
    val enhet: String = "",
    val sted: String? = null,     // valgfritt
)
