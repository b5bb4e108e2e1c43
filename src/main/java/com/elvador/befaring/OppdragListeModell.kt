/*
 * Loads the Oppdrag list in a ViewModel coroutine and exposes it as Compose state, along with a
 * loaded flag and an error message.
 */
package com.elvador.befaring

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Holder oppdragslisten, hentet fra `oppdrag`-tabellen med nyeste først.
 */
class OppdragListeModell : ViewModel() {
    var oppdrag by mutableStateOf<List<Oppdrag>>(emptyList())
        private set
    var lastet by mutableStateOf(false)
        private set
    var feil by mutableStateOf<String?>(null)

    fun last() {
        viewModelScope.launch {
            try {
                // The company is fetched only while Api.foretak is still null, so later calls skip
                // it.
                if (Api.foretak == null) Api.lastForetak()
                oppdrag = Api.hent("oppdrag", Oppdrag.serializer(), order = "opprettet.desc")
                // This is reached only after both calls succeed. On ApiFeil, oppdrag and lastet
                // keep their earlier values.
                lastet = true
            } catch (feil: ApiFeil) {
                // Only ApiFeil is caught here. Any other exception is not handled in this block.
                this@OppdragListeModell.feil = feil.message
            }
        }
    }
}
