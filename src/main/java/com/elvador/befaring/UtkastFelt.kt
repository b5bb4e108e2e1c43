/*
 * Holds a draft's fields as one serializable value; every property has a default, so decoding
 * tolerates absent keys, leaving empty strings or null.
 */
package com.elvador.befaring

import kotlinx.serialization.Serializable

/**
 * Only tg and kostnadsintervallId may be null; the other fields use empty strings for "not filled
 * in".
 */
@Serializable
data class UtkastFelt(
    val beskrivelse: String = "",
    val aarstallKilde: String = "",
    val vurderingAvAvvik: String = "",
    val aarsak: String = "",
    val konsekvens: String = "",
    val tiltak: String = "",
    val tg: String? = null,
    val kostnadsintervallId: String? = null,
    val anslagDekker: String = "",
    val anslag: String = "",
)
