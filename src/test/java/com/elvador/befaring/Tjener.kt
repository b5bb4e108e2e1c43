package com.elvador.befaring

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.rules.ExternalResource

/** Starter stand-in-backenden (stubs/backend.py) før hver test og stopper den etterpå. */
class Tjener(private val tokenSekunder: Double = 3600.0) : ExternalResource() {
    private var prosess: Process? = null

    override fun before() {
        tillatPatch()
        start()
        // Api er et objekt og lever videre fra forrige test i samme JVM.
        if (Api.innlogget) Api.loggUt()
    }

    override fun after() = stopp()

    fun start() {
        val p = ProcessBuilder("python3", "stubs/backend.py", "--token-sekunder", tokenSekunder.toString())
            .redirectError(ProcessBuilder.Redirect.appendTo(java.io.File("target/stub.log"))).start()
        val linje = p.inputStream.bufferedReader().readLine()
        check(linje == "klar") { "Stand-in-backenden startet ikke: $linje" }
        prosess = p
    }

    fun stopp() {
        prosess?.destroy()
        prosess?.waitFor()
        prosess = null
    }
}

/**
 * Vertens HttpURLConnection (JDK-ens, under Robolectric) avviser PATCH, som Androids tar imot og
 * Api.endre bruker. Metodelisten er en tabell i java.net (åpnet med --add-opens i pom.xml); TRACE,
 * som appen ikke bruker, byttes med PATCH.
 */
private fun tillatPatch() {
    val felt = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val metoder = felt.get(null) as Array<String>
    val i = metoder.indexOf("TRACE")
    if (i >= 0) metoder[i] = "PATCH"
}

const val EPOST = "inspektor@eksempel.no"
const val PASSORD = "befaring-stub"

fun <T> api(blokk: suspend () -> T): T = runBlocking { blokk() }

/** Venter til en node med teksten finnes (nettverkskall går på egne tråder). */
fun AndroidComposeTestRule<*, *>.vent(tekst: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(tekst, substring).fetchSemanticsNodes().isNotEmpty() }

/** Venter til ingen ventehjul vises lenger (det som lastes, er ferdig). */
fun AndroidComposeTestRule<*, *>.ventTilLastet() =
    waitUntil(15_000) { onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }

fun lagOppdrag(tittel: String = "Storgata 1"): Oppdrag = api {
    if (!Api.innlogget) Api.loggInn(EPOST, PASSORD)
    Api.opprett("oppdrag", Oppdrag.serializer(), buildJsonObject { put("foretak_id", "f1"); put("tittel", tittel) })
}

fun lagPunkt(oppdragId: String, del: String, data: PunktData = PunktData(), rom: String? = null): Punkt = api {
    Api.opprett("punkter", Punkt.serializer(), buildJsonObject {
        put("oppdrag_id", oppdragId); put("bygningsdel", del); put("rom", rom)
        put("data", Api.json.encodeToJsonElement(PunktData.serializer(), data))
    })
}

/** Logger inn gjennom Api og åpner oppdraget fra listen. */
fun AndroidComposeTestRule<*, *>.apneOppdrag(o: Oppdrag) {
    vent(o.tittel)
    onNodeWithText(o.tittel).performClick()
    vent("Status:", substring = true)
}
