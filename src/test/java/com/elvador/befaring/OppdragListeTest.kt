package com.elvador.befaring

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OppdragListeTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val regler: RuleChain = RuleChain.outerRule(Tjener()).around(app)

    private fun skriv(felt: String, tekst: String) =
        app.onNode(hasSetTextAction() and hasText(felt)).performTextReplacement(tekst)

    private fun loggInnMed(epost: String, passord: String) {
        skriv("E-post", epost)
        skriv("Passord", passord)
        app.onNodeWithText("Logg inn").performClick()
    }

    @Test
    fun innloggingViserListenEllerFeilen() {
        loggInnMed(EPOST, "feil")
        app.vent("Feil e-post eller passord.")
        app.onNodeWithText("OK").performClick()

        loggInnMed("uten.foretak@eksempel.no", PASSORD)
        app.vent("Brukeren er ikke medlem av noe foretak.")
        assertFalse(Api.innlogget)
    }

    @Test
    fun innloggingMedForetakViserTomListe() {
        loggInnMed(EPOST, PASSORD)
        app.vent("Ingen oppdrag")
    }

    @Test
    fun listenViserNyesteForst() {
        api { Api.loggInn(EPOST, PASSORD) }
        for (tittel in listOf("Eldst", "Nyest")) {
            api { Api.opprett("oppdrag", Oppdrag.serializer(), buildJsonObject { put("foretak_id", "f1"); put("tittel", tittel) }) }
        }
        app.vent("Eldst")
        val topp = { t: String -> app.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(topp("Nyest") < topp("Eldst"))
    }

    @Test
    fun nyttOppdragLagresOgVisesIListen() {
        api { Api.loggInn(EPOST, PASSORD) }
        app.vent("Ingen oppdrag")
        app.onNodeWithContentDescription("Nytt oppdrag").performClick()
        app.onNodeWithText("Lagre").assertIsNotEnabled()
        skriv("Tittel", "Storgata 1")
        skriv("Byggeår", "19a85x7")
        // Datovelgeren teller måneder fra 0: 2 er mars.
        app.onNodeWithText(java.time.LocalDate.now().toString()).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2026, 2, 14)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        app.onNodeWithText("2026-03-14").assertExists()
        app.onNodeWithText("Lagre").assertIsEnabled().performClick()
        // Raden i listen: dato og status.
        app.vent("2026-03-14 · Planlagt")
        val lagret = api { Api.hent("oppdrag", Oppdrag.serializer()) }.single()
        assertEquals(Triple(1985, "Enebolig", "2026-03-14"), Triple(lagret.byggeaar, lagret.bygningstype, lagret.befaringsdato))
    }

    @Test
    fun menyenLasterPaaNyttOgLoggerUt() {
        api { Api.loggInn(EPOST, PASSORD) }
        app.vent("Ingen oppdrag")
        lagOppdrag("Kom etterpå")
        app.onNodeWithContentDescription("Innstillinger").performClick()
        app.onNodeWithText("Last på nytt").performClick()
        app.vent("Kom etterpå")
        app.onNodeWithContentDescription("Innstillinger").performClick()
        app.onNodeWithText(EPOST).assertExists()
        app.onNodeWithText("Logg ut").performClick()
        app.vent("Logg inn")
        assertFalse(Api.innlogget)
    }
}
