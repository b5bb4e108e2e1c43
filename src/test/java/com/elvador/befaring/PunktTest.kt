package com.elvador.befaring

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class PunktTest {
    private val tjener = Tjener()
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val regler: RuleChain = RuleChain.outerRule(tjener).around(app)

    private lateinit var punkt: Punkt

    private fun apnePunkt(data: PunktData = PunktData()) {
        val o = lagOppdrag()
        punkt = lagPunkt(o.id, "vatrom", data, rom = "Bad")
        app.apneOppdrag(o)
        app.onNodeWithText("Våtrom – Bad").performClick()
        app.vent("Finnes i boligen")
    }

    private fun skriv(felt: String, tekst: String) =
        app.onNode(hasSetTextAction() and hasText(felt)).performScrollTo().performTextReplacement(tekst)

    private fun velg(felt: String, valg: String) {
        app.onNodeWithText(felt).performScrollTo().performClick()
        app.onNodeWithText(valg).performClick()
    }

    private fun fraTjener() = api { Api.hent("punkter", Punkt.serializer()) }.single()

    @Test
    fun endringLagresOgHentesFraTjeneren() {
        apnePunkt(PunktData(notat = "Sjekk sluk"))
        skriv("Observasjon", "Riss i flis")
        skriv("Årstall", "2005")
        velg("Kilde for årstall", "Eier")
        app.onNodeWithText("Lagre").performClick()
        app.vent("Befaring (1 punkter)")
        app.vent("Riss i flis")
        val data = fraTjener().data
        assertEquals(Triple("Riss i flis", 2005, "eier"), Triple(data.observasjon, data.aarstall, data.aarstallKilde))
        assertNull(Kladd.hent(punkt.id))

        app.onNodeWithText("Våtrom – Bad").performClick()
        app.vent("Finnes i boligen")
        app.onNodeWithText("Riss i flis").assertExists()
        app.onNodeWithText("Ulagrede endringer er hentet fra kladden.").assertDoesNotExist()

        // Uten årstall lagres ingen kilde for det, og notatet blir stående.
        skriv("Årstall", "")
        app.onNodeWithText("Lagre").performClick()
        app.vent("Befaring (1 punkter)")
        val uten = fraTjener().data
        assertEquals(Triple(null, null, "Sjekk sluk"), Triple(uten.aarstall, uten.aarstallKilde, uten.notat))
    }

    @Test
    fun mislykketLagringBeholderKladdenSomKanForkastes() {
        apnePunkt()
        skriv("Observasjon", "Sopp på vegg")
        tjener.stopp()
        app.onNodeWithText("Lagre").performClick()
        app.vent("Ikke lagret:", substring = true)
        app.onNodeWithText("OK").performClick()
        assertEquals("Sopp på vegg", Kladd.hent(punkt.id)?.data?.observasjon)

        app.onNodeWithContentDescription("Tilbake").performClick()
        app.vent("Ingen kontakt med tjeneren", substring = true)
        app.onNodeWithText("OK").performClick()
        app.onNodeWithText("Våtrom – Bad").performClick()
        app.vent("Ulagrede endringer er hentet fra kladden.")
        app.onNodeWithText("OK").performClick()
        app.onNodeWithText("Sopp på vegg").assertExists()
        app.onNodeWithText("Slett").performClick()
        app.onNodeWithText("Ulagrede endringer er hentet fra kladden.").assertDoesNotExist()
        assertNull(Kladd.hent(punkt.id))
    }

    @Test
    fun slettFjernerPunktet() {
        apnePunkt()
        app.onNodeWithContentDescription("Slett").performClick()
        app.onNodeWithText("Slette punktet?").assertExists()
        app.onNodeWithText("Ja").performClick()
        app.vent("Befaring (0 punkter)")
        assertTrue(api { Api.hent("punkter", Punkt.serializer()) }.isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bildeFraGallerietLastesOppSomJpeg() {
        apnePunkt()
        val fil = File(app.activity.filesDir, "galleri.png")
        fil.outputStream().use { Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.fromFile(fil)

        app.onNodeWithText("Velg fra biblioteket").performScrollTo().performClick()
        val skygge = shadowOf(app.activity)
        skygge.receiveResult(skygge.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.vent("Bilder (1)")
        // Miniatyren er vist når ventehjulet i den er borte.
        app.ventTilLastet()

        val bilde = api { Api.hent("bilder", Bilde.serializer()) }.single()
        assertEquals("oversikt", bilde.type)
        val jpeg = api { Api.bildedata(bilde.sti) }
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
        val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, info)
        assertEquals(2000 to 1000, info.outWidth to info.outHeight)
        // Bilder fra galleriet er brukerens egne og blir liggende.
        assertTrue(fil.exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun kamerabildeGaarGjennomFileProviderOgFilaSlettesEtterOpplasting() {
        shadowOf(app.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        apnePunkt()
        val skygge = shadowOf(app.activity)
        fun taBilde() {
            app.onNodeWithText("Ta bilde").performScrollTo().performClick()
            val intent = skygge.nextStartedActivityForResult.intent
            val uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            app.activity.contentResolver.openOutputStream(uri)!!.use {
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            skygge.receiveResult(intent, Activity.RESULT_OK, null)
        }
        taBilde()
        app.vent("Bilder (1)")
        assertEquals(0, File(app.activity.cacheDir, "kamera").list()!!.size)

        // Et bilde som ikke kom opp, blir liggende på enheten.
        tjener.stopp()
        taBilde()
        app.vent("Ingen kontakt med tjeneren", substring = true)
        assertEquals(1, File(app.activity.cacheDir, "kamera").list()!!.size)
    }

    @Test
    fun malingSaerfeltOgKostnadLagresIData() {
        apnePunkt()
        app.onNodeWithText("Legg til").performScrollTo().performClick()
        skriv("Måling", "Fukt")
        skriv("Verdi", "12,5")
        velg("Klemring synlig", "Ja")
        velg("Foreløpig TG", "TG3")
        velg("Kostnadsintervall", "Over 150 000 kr")
        app.onNodeWithText("Lagre").performClick()
        app.vent("Befaring (1 punkter)")
        val data = fraTjener().data
        assertEquals(listOf(Maling("Fukt", 12.5)), data.malinger)
        assertEquals(JsonPrimitive(true), data.saerfelt?.get("klemringSynlig"))
        assertEquals("TG3" to "k4", data.forelopigTg to data.kostnadsintervallId)
    }
}
