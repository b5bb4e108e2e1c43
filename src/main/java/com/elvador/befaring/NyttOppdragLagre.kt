/*
 * Creates a new oppdrag from form state held in MutableState fields. lagre must run in a
 * coroutine; it sets lagrer while the request runs, then either calls onFerdig or puts the error
 * message into feil.
 */
package com.elvador.befaring

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Oppretter oppdraget.
 */
internal class NyttOppdragLagre(
    private val onFerdig: () -> Unit,
    private val lagrer: MutableState<Boolean>,
    private val byggeaar: MutableState<String>,
    private val tittel: MutableState<String>,
    private val adresse: MutableState<String>,
    private val dato: MutableState<String>,
    private val bygningstype: MutableState<String>,
    private val kilde: MutableState<String>,
    private val feil: MutableState<String?>,
) {
    suspend fun lagre() {
        lagrer.value = true
        try {
            // Fetches foretak only when it is not already present in Api.foretak.
            if (Api.foretak == null) Api.lastForetak()
            // Example: " 1987 " becomes 1987, while "ca 1990" becomes null, which leaves out both
            // byggeaar and its kilde.
            val byggeaarInt = byggeaar.value.trim().toIntOrNull()
            Api.opprett("oppdrag", Oppdrag.serializer(), buildJsonObject {
                put("foretak_id", Api.foretak?.id ?: "")
                put("tittel", tittel.value)
                put("adresse", adresse.value)
                put("befaringsdato", dato.value)
                put("bygningstype", bygningstype.value)
                if (byggeaarInt != null) {
                    put("byggeaar", byggeaarInt)
                    put("byggeaar_kilde", kilde.value)
                }
            })
            // The busy flag is cleared before onFerdig so the caller sees a finished state.
            lagrer.value = false
            onFerdig()
        } catch (feilmelding: ApiFeil) {
            lagrer.value = false
            feil.value = feilmelding.message
        }
    }
}
