/*
 * Holds one kotlinx-serializable record, with snake_case JSON keys mapped to camelCase fields
 * through SerialName.
 */
package com.elvador.befaring

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; a missing status becomes "planlagt", and missing
 * oppdragsvarsler stays null rather than an empty list.
 */
@Serializable
data class Oppdrag(
    val id: String,
    @SerialName("foretak_id") val foretakId: String = "",
    val tittel: String = "",
    val adresse: String? = null,
    val befaringsdato: String? = null,
    val bygningstype: String? = null,
    val byggeaar: Int? = null,
    @SerialName("byggeaar_kilde") val byggeaarKilde: String? = null,
    val status: String = "planlagt",
    val oppdragsvarsler: List<Varsel>? = null
)
