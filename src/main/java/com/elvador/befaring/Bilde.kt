/*
 * Serializable image record: the JSON key punkt_id maps to punktId, and missing fields get
 * defaults.
 */
package com.elvador.befaring

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Bilde(
    val id: String,
    @SerialName("punkt_id") val punktId: String = "",
    val sti: String = "",
    val type: String = "detalj",
)
