/*
 * Holds Compose-observable state for one assignment and loads it through Api. Calling last starts
 * hent, which reads the set of kladder, then the points in creation order, then the utkast
 * rearranged to follow those points, and finally the assignment itself. Any ApiFeil ends up in
 * feil. The changing actions run through kjor, which raises jobber while the job and a full reload
 * run.
 */
package com.elvador.befaring

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tilstand for ett oppdrag: oppdraget, punktene, utkastene og kladdene. */
class OppdragDetaljModell : ViewModel() {
    var oppdrag by mutableStateOf<Oppdrag?>(null); private set
    var punkter by mutableStateOf<List<Punkt>>(emptyList()); private set
    var utkast by mutableStateOf<List<Utkast>>(emptyList()); private set
    var kladder by mutableStateOf<Set<String>>(emptySet()); private set
    var jobber by mutableStateOf(false); private set
    /**
     * The setter is public, unlike the others, so the screen can clear a shown error by setting it
     * to null.
     */
    var feil by mutableStateOf<String?>(null)

    fun last(id: String) {
        viewModelScope.launch { hent(id) }
    }

    private suspend fun hent(id: String) {
        // This read sits outside the try, so kladder is refreshed before any Api call is made.
        kladder = Kladd.alle()
        try {
            val p = Api.hent("punkter", Punkt.serializer(),
                mapOf("oppdrag_id" to id), "opprettet.asc")
            punkter = p
            val u = Api.hent("utkast", Utkast.serializer(),
                mapOf("oppdrag_id" to id))
            // Utkastene følger punktenes rekkefølge.
            val rekkefolge = HashMap<String, Int>()
            p.forEachIndexed { i, pkt -> rekkefolge[pkt.id] = i }
            // An utkast whose punktId matches no point gets rank 0 and sorts among the first
            // point's drafts; sortedBy keeps equal ranks in their fetched order.
            utkast = u.sortedBy { rekkefolge[it.punktId] ?: 0 }
            // If no row comes back, oppdrag keeps its earlier value.
            Api.hent("oppdrag", Oppdrag.serializer(), mapOf("id" to id))
                .firstOrNull()?.let { oppdrag = it }
        } catch (e: ApiFeil) { feil = e.message }
    }

    /** Oppretter et nytt punkt av den valgte bygningsdelen. */
    fun leggTil(oppdragId: String, del: Bygningsdel, onOpprettet: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val felt = buildJsonObject {
                    put("oppdrag_id", oppdragId)
                    put("bygningsdel", del.id)
                }
                val ny = Api.opprett("punkter", Punkt.serializer(), felt)
                // No reload happens here, so punkter lacks the new point until last runs again.
                onOpprettet(ny.id)
            } catch (e: ApiFeil) {
                feil = Api.tekst(R.string.feil_punkt_ikke_opprettet, e.message ?: "")
            }
        }
    }

    fun lagUtkast(id: String) = kjor(id) { Api.lagUtkast(id) }

    fun befaringFerdig(id: String) = kjor(id) {
        Api.endre("oppdrag", Oppdrag.serializer(), id, buildJsonObject { put("status", "befart") })
    }

    private fun kjor(id: String, jobb: suspend () -> Unit) {
        viewModelScope.launch {
            jobber = true
            try {
                jobb()
                hent(id)
            } catch (e: ApiFeil) { feil = e.message }
            // This runs after success and after a caught ApiFeil alike.
            jobber = false
        }
    }
}
