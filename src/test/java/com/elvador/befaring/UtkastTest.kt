package com.elvador.befaring

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtkastTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val regler: RuleChain = RuleChain.outerRule(Tjener()).around(app)

    /**
     * Seeds one wet-room point in room "Bad", lets the backend build its draft, opens the
     * assignment, taps the point's row and waits for the draft screen's heading.
     */
    private fun apneUtkast(data: PunktData = PunktData(beskrivelse = "Flislagt bad", observasjon = "Fukt ved sluk", forelopigTg = "TG2")) {
        val o = lagOppdrag()
        lagPunkt(o.id, "vatrom", data, rom = "Bad")
        api { Api.lagUtkast(o.id) }
        app.apneOppdrag(o)
        app.onNodeWithText("Våtrom > Bad").performScrollTo().performClick()
        app.vent("Felt for IVIT")
    }

    /**
     * Scrolls first, because the button may lie below the visible part of the screen, and a click
     * there would miss.
     */
    private fun klikk(tekst: String) = app.onNodeWithText(tekst).performScrollTo().performClick()

    /**
     * `single()` throws unless the backend returns exactly one draft, so each call also checks
     * that no duplicate was created.
     */
    private fun fraTjener() = api { Api.hent("utkast", Utkast.serializer()) }.single()

    @Test
    fun kopierLeggerTekstenPaaUtklippstavla() {
        apneUtkast(PunktData(beskrivelse = "Flislagt bad", forelopigTg = "TG3", tiltak = "Bytt membran", kostnadsintervallId = "k2"))
        // Tomme felt tas ut; kostnaden vises med etiketten fra foretakets intervaller.
        val tekst = "Beskrivelse: Flislagt bad\n\nKonsekvens og tiltak: Bytt membran\n\nTilstandsgrad: TG3\n\n" +
            "Kostnadsanslag: 10 000 – 50 000 kr"
        // The expected text has no observation line because that field was left empty in the
        // seeded data.
        app.onNodeWithText(tekst).assertExists()
        klikk("Kopier")
        app.vent("Kopiert")
        // Reads the system clipboard. `primaryClip!!` fails the test if nothing was copied.
        val utklipp = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(tekst, utklipp.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun godkjennOgAngre() {
        apneUtkast()
        klikk("Godkjenn punktet")
        app.vent("Angre godkjenning")
        app.onNodeWithText("Godkjent. Kopier teksten inn i IVIT.").assertExists()
        // Checks the backend as well as the screen, so the approval is known to be stored and not
        // just shown.
        assertEquals("godkjent", fraTjener().status)
        klikk("Angre godkjenning")
        app.vent("Godkjenn punktet")
        assertEquals("utkast", fraTjener().status)
    }

    @Test
    fun redigertUtkastLagresOgKontrolleres() {
        apneUtkast()
        klikk("Rediger")
        // Targets the editable node matching "TG og anslag" and replaces its whole content with
        // "TG3".
        app.onNode(hasSetTextAction() and hasText("TG og anslag")).performTextReplacement("TG3")
        app.onNodeWithText("Lagre").performClick()
        app.vent("Tilstandsgrad: TG3", substring = true)
        val u = fraTjener()
        assertEquals("TG3", u.felt.tg)
        // After an edited draft is saved, the backend is expected to mark it as both checked and
        // blocked.
        assertTrue(u.kontrollert && u.blokkert)
    }

    @Test
    fun fasteTeksterFyllerTommeFelt() {
        apneUtkast()
        klikk("Rediger")
        klikk("Bruk faste tekster")
        app.onNodeWithText("Fukt ved sluk").assertExists()
        app.onNodeWithText("Avviket kan gi følgeskader over tid.").assertExists()
        app.onNodeWithText("Tiltak bør vurderes.").assertExists()
        // En del uten TG mister graden og får tekstene for deler uten TG.
        val f = tilAnsvarlig(UtkastFelt(tg = "TG2"), ingenTg = true)
        // Comparing a pair checks the grade and the text in one assertion.
        assertEquals(null to "Delen er kontrollert uten tilstandsgrad.", f.tg to f.vurderingAvAvvik)
    }

    @Test
    fun slettGaarTilbake() {
        apneUtkast()
        klikk("Slett")
        // Deleting the draft returns to the assignment view, whose heading still counts the one
        // point, because only the draft is removed.
        app.vent("Befaring (1 punkter)")
        assertTrue(api { Api.hent("utkast", Utkast.serializer()) }.isEmpty())
    }

    @Test
    fun nyIdViserIkkeForrigeUtkast() {
        val o = lagOppdrag()
        lagPunkt(o.id, "vatrom", PunktData(beskrivelse = "Flislagt bad"))
        api { Api.lagUtkast(o.id) }
        // Holding the id in `mutableStateOf` lets the test change it later, so the same
        // UtkastSkjerm recomposes with a new id instead of being created anew.
        val id = mutableStateOf(fraTjener().id)
        // Replaces MainActivity's content with the draft screen directly, passing an empty
        // callback.
        app.runOnUiThread { app.activity.setContent { UtkastSkjerm(id.value) {} } }
        app.vent("Felt for IVIT")
        klikk("Rediger")
        // Skjermen gjenbrukes for et utkast som ikke finnes: det forrige vises ikke, og redigeres ikke.
        id.value = "finnes-ikke"
        // Waits until the loading indicator is gone, so the count of zero is checked after the
        // unknown id has been looked up, not while it is still loading.
        app.ventTilLastet()
        app.onAllNodesWithText("Flislagt bad", substring = true).assertCountEquals(0)
    }
}
