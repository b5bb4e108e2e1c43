package com.elvador.befaring

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OppdragDetaljTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val regler: RuleChain = RuleChain.outerRule(Tjener()).around(app)

    @Test
    fun viserPunkterSjekklisteKladderOgUtkast() {
        val o = lagOppdrag()
        lagPunkt(o.id, "vatrom", PunktData(forelopigTg = "TG2", observasjon = "Fukt ved sluk"), rom = "Bad")
        val kjokken = lagPunkt(o.id, "kjokken")
        lagPunkt(o.id, "rekkverk", PunktData(forelopigTg = "TG3"))
        api { Api.lagUtkast(o.id) }
        Kladd.lagre(kjokken.copy(rom = "Stue"))
        app.apneOppdrag(o)
        app.vent("Befaring (3 punkter)")
        app.onNodeWithText("Våtrom – Bad").assertExists()
        app.onNodeWithText("Fukt ved sluk").assertExists()
        // Rekkverk vurderes uten TG, så bare våtrommets TG2 vises, i punktlisten og på utkastet.
        assertEquals(2, app.onAllNodesWithText("TG2").fetchSemanticsNodes().size)
        app.onNodeWithText("TG3").assertDoesNotExist()
        app.onNodeWithText("Ulagret kladd").assertExists()
        app.onNodeWithText("Noen punkter har ulagrede kladder", substring = true).assertExists()
        app.onNodeWithText("Sjekkliste: 2 av 13").assertExists()
        app.onNodeWithText("Tak").assertExists()
        app.onNodeWithText("Utkast: 0 av 3 godkjent").assertExists()
        app.onNodeWithText("Status: Utkast klart").assertExists()
    }

    /** Åpner et tomt oppdrag, legger til med [velg] og ser at punktet av [del] er opprettet og åpnet. */
    private fun leggTilApner(del: String, velg: () -> Unit) {
        app.apneOppdrag(lagOppdrag())
        velg()
        app.vent("Finnes i boligen")
        assertEquals(del, api { Api.hent("punkter", Punkt.serializer()) }.single().bygningsdel)
    }

    @Test
    fun leggTilFraMenyenApnerPunktet() = leggTilApner("balkong") {
        app.onNodeWithText("Legg til").performClick()
        app.onNodeWithText("Balkong, terrasse").performScrollTo().performClick()
    }

    @Test
    fun manglendePliktigDelLeggesTilFraSjekklisten() = leggTilApner("tak") {
        app.onNodeWithText("Tak").performScrollTo().performClick()
    }

    @Test
    fun lagUtkastListerDemMedVarsler() {
        val o = lagOppdrag()
        lagPunkt(o.id, "tak", PunktData(forelopigTg = "TG3"))
        app.apneOppdrag(o)
        app.onNodeWithText("Lag utkast nå").performScrollTo().performClick()
        app.vent("Utkast: 0 av 1 godkjent")
        // Oppdraget, med varslene sine, hentes sist.
        app.vent("1 utkast må rettes før rapporten kan lages.")
        app.onNodeWithText("Lag utkast på nytt").assertExists()
    }

    @Test
    fun befaringFerdigSetterStatusBefart() {
        val o = lagOppdrag()
        app.apneOppdrag(o)
        app.onNodeWithText("Befaring ferdig").performScrollTo().performClick()
        app.vent("Status: Befart")
        assertEquals("befart", api { Api.hent("oppdrag", Oppdrag.serializer()) }.single().status)
    }
}
