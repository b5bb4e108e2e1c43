package com.elvador.befaring

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Ett punkt i befaringen: én bygningsdel, eventuelt i et rom, med dataene som er registrert. */
@Serializable
data class Punkt(
    val id: String,
    @SerialName("oppdrag_id") val oppdragId: String = "",
    val bygningsdel: String = "",
    val rom: String? = null,
    val etasje: String? = null,
    val data: PunktData = PunktData(),
)

/** Det som er registrert for et punkt. Null betyr ikke registrert. */
@Serializable
data class PunktData(
    val finnes: Boolean? = null,
    val undersokt: Boolean? = null,
    val observasjon: String? = null,
    val forelopigTg: String? = null,
    val aarstall: Int? = null,
    val notat: String? = null,
    val materiale: String? = null,
    val aarstallKilde: String? = null,
    val dokumentasjon: String? = null,
    val beskrivelse: String? = null,
    val undersoktHvordan: String? = null,
    val ikkeUndersoktGrunn: String? = null,
    val malinger: List<Maling>? = null,
    val saerfelt: Map<String, JsonElement>? = null,
    val avvik: Boolean? = null,
    val antattAarsak: String? = null,
    val aarsakPavist: Boolean? = null,
    val konsekvens: String? = null,
    val tiltak: String? = null,
    val kostnadsintervallId: String? = null,
    val anslagDekker: String? = null,
    val anslagDekkerIkke: String? = null,
)
