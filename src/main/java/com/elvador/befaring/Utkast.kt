/*
 * Models a draft as a serializable record, mapping snake_case JSON keys to camelCase properties
 * and deriving its approval state and copy text from its fields.
 */
package com.elvador.befaring

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding requires id and fills in every other missing field.
 */
@Serializable
data class Utkast(
    val id: String,
    @SerialName("oppdrag_id") val oppdragId: String = "",
    @SerialName("punkt_id") val punktId: String = "",
    val bygningsdel: String = "",
    val sti: String = "",
    val felt: UtkastFelt = UtkastFelt(),
    val antakelser: List<String> = emptyList(),
    val varsler: List<Varsel> = emptyList(),
    val blokkert: Boolean = false,
    val kontrollert: Boolean = false,
    val status: String = "utkast",
    val kilde: String = "",
    val type: String = "",
    val egendefinert: Boolean = false,
    val takstnr: Int = 0,
    val bygningsdelgruppe: Int = 0,
    @SerialName("hentet_fra_lib") val hentetFraLib: Boolean = false,
    val merknad: String = "",
    val puljegruppe: String? = null,
) {
    /**
     * Exact string match, so the default status "utkast", or "Godkjent" in other case, counts as
     * not approved.
     */
    val godkjent get() = status == "godkjent"

    /** Teksten som kopieres inn i IVIT: feltene fra kopifeltIvit, hvert med sin etikett. */
    val tekst: String
        get() = kopifeltIvit(felt, Api.foretak?.konfig, Api.tekst(R.string.ingen_tg))
            .joinToString("\n\n") { Api.tekst(it.etikett) + ": " + it.tekst }
}
