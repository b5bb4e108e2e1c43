package com.elvador.befaring

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tilstanden for ett utkast under befaringen, og endringene som går opp til
 * serveren.
 */
class UtkastModell : ViewModel() {
    var utkast by mutableStateOf<Utkast?>(null)
        private set
    var laster by mutableStateOf(true)
        private set
    var jobber by mutableStateOf(false)
        private set

    /** Feltet som vises i endringsarket — null når intet er åpent. */
    var redigerer by mutableStateOf<UtkastFelt?>(null)

    /** Siste feil, for feilboksa. Null skjuler den. */
    var feil by mutableStateOf<String?>(null)

    /** Hent utkastet fra serveren. */
    fun last(id: String) {
        // Et nytt id tømmer det viste utkastet og endringsarket, så ingenting vises eller redigeres
        // under feil id mens det lastes, eller når det ikke finnes.
        if (utkast?.id != id) {
            utkast = null
            redigerer = null
            laster = true
        }
        viewModelScope.launch {
            try {
                hent(id)
            } catch (feil: ApiFeil) {
                this@UtkastModell.feil = feil.message
            }
            // Cleared after both success and ApiFeil, so a server error doesn't leave loading
            // showing.
            laster = false
        }
    }

    private suspend fun hent(id: String) {
        val ut = Api.hent("utkast", Utkast.serializer(), mapOf("id" to id)).firstOrNull()
        // An empty result keeps the previously shown draft rather than clearing it.
        if (ut != null) utkast = ut
    }

    /** Endre status og oppdater det viste utkastet med svaret. */
    fun settStatus(status: String) {
        // The draft is read before launching, so the change targets the id shown when called.
        val ut = utkast ?: return
        viewModelScope.launch {
            jobber = true
            try {
                val oppdatert = Api.endre(
                    "utkast", Utkast.serializer(), ut.id,
                    buildJsonObject { put("status", status) },
                )
                utkast = oppdatert
            } catch (feil: ApiFeil) {
                this@UtkastModell.feil = feil.message
            }
            // Reset outside the try, so jobber also drops after an ApiFeil.
            jobber = false
        }
    }

    /** Slett utkastet på serveren og gå tilbake. */
    fun slett(id: String, onFerdig: () -> Unit) {
        viewModelScope.launch {
            try {
                Api.slett("utkast", id)
                onFerdig()
            } catch (feil: ApiFeil) {
                this@UtkastModell.feil = feil.message
            }
        }
    }

    /** Lagre endringen og kjør kontrollmotoren på serveren. */
    fun lagreOgKontroller() {
        val ut = utkast ?: return
        val felt = redigerer ?: return
        viewModelScope.launch {
            jobber = true
            try {
                Api.kontroller(ut.id, felt)
                // Fetched again so the shown draft reflects what the server stored after the
                // check.
                hent(ut.id)
                // Closed only after save and fetch both succeed; on ApiFeil the sheet stays open
                // with the edit.
                redigerer = null
            } catch (feil: ApiFeil) {
                this@UtkastModell.feil = feil.message
            }
            jobber = false
        }
    }
}
