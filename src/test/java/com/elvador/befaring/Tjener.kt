package com.elvador.befaring

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** Starter stand-in-backenden (stubs/backend.py) før hver test og stopper den etterpå. */
class Tjener(private val tokenSekunder: Double = 3600.0) : ExternalResource() {
    private var prosess: Process? = null

    override fun before() {
        start()
        // Api er et objekt og lever videre fra forrige test i samme JVM.
        if (Api.innlogget) Api.loggUt()
    }

    override fun after() = stopp()

    fun start() {
        val p = ProcessBuilder("python3", "stubs/backend.py", "--token-sekunder", tokenSekunder.toString())
            .redirectErrorStream(true).start()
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

const val EPOST = "inspektor@eksempel.no"
const val PASSORD = "befaring-stub"

fun <T> api(blokk: suspend () -> T): T = runBlocking { blokk() }

/** Venter til en node med teksten finnes (nettverkskall går på egne tråder). */
fun AndroidComposeTestRule<*, *>.vent(tekst: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(tekst, substring).fetchSemanticsNodes().isNotEmpty() }
