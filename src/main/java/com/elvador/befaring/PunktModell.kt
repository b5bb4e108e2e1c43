package com.elvador.befaring

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Delt tilstand og logikk for punktskjemaet. En endring skrives med én gang til enhetens kladd,
 * og lagring sender hele tilstanden på én gang.
 */
class PunktModell : ViewModel() {
    /** Null fram til punktet er hentet fra tjeneren eller kladden. */
    var punkt by mutableStateOf<Punkt?>(null)
        internal set
    var laster by mutableStateOf(true)
        internal set
    var feil by mutableStateOf<String?>(null)
    var hentetKladd by mutableStateOf(false)
        internal set
    var bilder by mutableStateOf<List<Bilde>>(emptyList())
        internal set
    var aarstall by mutableStateOf("")
        internal set
    var lagrer by mutableStateOf(false)
        internal set
    var lasterOpp by mutableStateOf(0)
        private set
    /** Øk hver gang skjemaet må speile modellen igjen (start eller forkast kladden). */
    var versjon by mutableStateOf(0)
        internal set

    private var startet = false

    /** Siste tjenerkopi, for å se om det ligger en kladd foran. */
    internal var fraTjener: Punkt? = null

    /** Bilder valgt mens punktet enda laster. */
    internal val ventende = ArrayList<VentendeBilde>()

    fun start(id: String) {
        // This runs only once per model, so a repeated call does not fetch the point again.
        if (startet) return
        startet = true
        viewModelScope.launch {
            // The draft is read before the fetch, so the catch block can still show it when the
            // server fails.
            val lokal = Kladd.hent(id)
            try {
                val tjener = Api.hent("punkter", Punkt.serializer(), mapOf("id" to id))
                    .firstOrNull() ?: throw ApiFeil(Api.tekst(R.string.feil_fant_ikke_raden))
                fraTjener = tjener
                // A draft equal to the server copy has no pending changes, so the server copy is
                // shown and hentetKladd stays false.
                if (lokal != null && lokal != tjener) {
                    punkt = lokal
                    hentetKladd = true
                } else {
                    punkt = tjener
                }
            } catch (e: ApiFeil) {
                // Uten tjener vises kladden, hvis den finnes
                if (lokal != null) {
                    punkt = lokal
                    hentetKladd = true
                }
                feil = e.message
            }
            val p = punkt
            aarstall = p?.data?.aarstall?.toString() ?: ""
            versjon++
            laster = false   // skjemaet kan bygges — bildene lastes bak
            // Pictures are only fetched for a loaded point. Pictures chosen while nothing loaded
            // stay queued in ventende.
            if (p == null) return@launch

            try {
                // Existing pictures are fetched before the queue is uploaded, so the
                // oversikt/detalj choice in lastOpp sees them.
                bilder = Api.hent("bilder", Bilde.serializer(), mapOf("punkt_id" to id))
            } catch (_: ApiFeil) { /* feil ved bildehenting ignoreres */ }
            if (ventende.isNotEmpty()) {
                // The queue is copied before clearing, because lastOpp receives the list itself.
                val kø = ArrayList(ventende)
                ventende.clear()
                lastOpp(kø)
            }
        }
    }

    /** Oppdater tilstanden og skriv den til kladden hvis den avviker fra tjenerens kopi. */
    fun endre(ny: Punkt) {
        punkt = ny
        if (ny != fraTjener) Kladd.lagre(ny)
    }

    fun settAarstall(ny: String) {
        // Only the first four digits are kept. For example, "19a85x7" becomes "1985", and "" gives
        // a null year.
        val siffer = ny.filter { it.isDigit() }.take(4)
        aarstall = siffer
        val p = punkt ?: return
        endre(p.copy(data = p.data.copy(aarstall = siffer.toIntOrNull())))
    }

    /** Vis tjenerens siste kopi og slett kladden. */
    fun forkastKladd() {
        val p = punkt ?: return
        fraTjener?.let {
            punkt = it
            aarstall = it.data.aarstall?.toString() ?: ""
            versjon++
        }
        Kladd.slett(p.id)
        hentetKladd = false
    }

    /** Send hele punkttilstanden til tjeneren; ved feil blir endringene i kladden. */
    fun lagre(onFerdig: () -> Unit) {
        val p = punkt ?: return
        // A save already in flight blocks a second one until it succeeds or fails.
        if (lagrer) return
        val år = aarstall.trim().toIntOrNull()
        val data = p.data.copy(aarstall = år)
            .let { if (år == null) it.copy(aarstallKilde = null) else it }
        val ny = p.copy(data = data)
        punkt = ny
        lagrer = true
        viewModelScope.launch {
            try {
                Api.endre("punkter", Punkt.serializer(), ny.id, buildJsonObject {
                    put("rom", ny.rom)
                    put("etasje", ny.etasje)
                    put("data", Api.json.encodeToJsonElement(PunktData.serializer(), ny.data))
                })
                Kladd.slett(ny.id)
                hentetKladd = false
                // Later edits are compared with the saved state, so an unchanged point is not
                // written to the draft again.
                fraTjener = ny
                lagrer = false
                onFerdig()
            } catch (e: ApiFeil) {
                // Endringene beholdes i kladden på enheten
                Kladd.lagre(ny)
                lagrer = false
                feil = Api.tekst(R.string.feil_ikke_lagret, e.message ?: "")
            }
        }
    }

    fun slett(onFerdig: () -> Unit) {
        val p = punkt ?: return
        viewModelScope.launch {
            try {
                Api.slett("punkter", p.id)
                Kladd.slett(p.id)
                onFerdig()
            } catch (e: ApiFeil) {
                feil = e.message
            }
        }
    }

    fun visFeil(melding: String) { feil = melding }

    /** Komprimer og last opp de valgte bildene; det første bildet blir oversiktsbilde, resten detaljer. */
    fun lastOppBilder(uris: List<Uri>, slettEtterpaa: Boolean) {
        val liste = uris.map { VentendeBilde(it, slettEtterpaa) }
        // Before the point has loaded, pictures are queued, and start uploads them.
        if (punkt == null) ventende.addAll(liste) else viewModelScope.launch { lastOpp(liste) }
    }

    internal suspend fun lastOpp(liste: List<VentendeBilde>) {
        val p = punkt ?: return
        for (valgt in liste) {
            lasterOpp++
            var lastetOpp = false
            try {
                val bytes = withContext(Dispatchers.IO) {
                    Bildehjelp.lagJpeg(Api.app, valgt.uri)
                }
                if (bytes == null) {
                    feil = Api.tekst(R.string.feil_bilde_les)
                } else {
                    // The first picture for a point without pictures becomes oversikt. Every later
                    // one becomes detalj.
                    val type = if (bilder.isEmpty()) "oversikt" else "detalj"
                    val nytt = Api.lastOppBilde(bytes, p, type)
                    bilder = bilder + nytt
                    lastetOpp = true
                }
            } catch (e: ApiFeil) {
                feil = e.message
            }
            lasterOpp--
            // Fjern originalene når de skal slettes etter opplasting; et bilde som ikke kom opp, blir liggende
            if (valgt.slettEtterpaa && lastetOpp) {
                try {
                    Api.app.contentResolver.delete(valgt.uri, null, null)
                } catch (_: RuntimeException) {
                }
            }
        }
    }
}
