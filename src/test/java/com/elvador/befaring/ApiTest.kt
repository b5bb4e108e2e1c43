package com.elvador.befaring

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api mot stand-in-backenden, der tilgangstokenet varer ett sekund. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val tjener = Tjener(tokenSekunder = 1.0)

    private fun lagret(nokkel: String) =
        ApplicationProvider.getApplicationContext<BefaringApp>().getSharedPreferences("okt", 0).getString(nokkel, null)

    @Test
    fun innloggingLagrerOktenOgFeilPassordAvvises() {
        val feil = assertThrows(ApiFeil::class.java) { api { Api.loggInn(EPOST, "feil") } }
        assertEquals("Feil e-post eller passord.", feil.message)
        assertFalse(Api.innlogget)

        api { Api.loggInn(EPOST, PASSORD) }
        assertTrue(Api.innlogget)
        assertEquals("f1", Api.foretak?.id)
        assertEquals(EPOST, lagret("epost"))
    }

    @Test
    fun utloptTokenFornyesOgKalletGaarVidere() {
        api { Api.loggInn(EPOST, PASSORD) }
        val forste = lagret("access")
        Thread.sleep(1500)
        assertEquals(1, api { Api.hent("foretak", Foretak.serializer()) }.size)
        assertTrue(Api.innlogget)
        assertNotEquals(forste, lagret("access"))
    }

    @Test
    fun mislykketFornyingAvslutterOkten() {
        api { Api.loggInn(EPOST, PASSORD) }
        // En ny stand-in kjenner verken tilgangs- eller fornyingstokenet.
        tjener.stopp()
        tjener.start()
        val feil = assertThrows(ApiFeil::class.java) { api { Api.hent("oppdrag", Oppdrag.serializer()) } }
        assertEquals("Økten er utløpt. Logg inn på nytt.", feil.message)
        assertFalse(Api.innlogget)
        assertEquals(null, lagret("refresh"))
    }
}
