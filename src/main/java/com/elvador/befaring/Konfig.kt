package com.elvador.befaring

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with fields absent; an active name missing
 * from sett yields no intervals rather than an error.
 */
@Serializable
data class Konfig(
    /** Navnet på det intervall-settet som er aktivt. */
    val aktivtSett: String = "",
    /** Navn → liste av intervaller. */
    val sett: Map<String, List<Intervall>> = emptyMap(),
) {
    /** Intervallene som tilhører det aktive settet. */
    val intervaller: List<Intervall>
        get() = sett[aktivtSett] ?: emptyList()
}
