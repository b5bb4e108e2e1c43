/*
 * Click callback that passes the held oppdrag's id to onAapne.
 */
package com.elvador.befaring

private class OppdragAapneAksjon(
    private val onAapne: (String) -> Unit,
    private val oppdrag: Oppdrag,
) : () -> Unit {
    override fun invoke() {
        onAapne(oppdrag.id)
    }
}
