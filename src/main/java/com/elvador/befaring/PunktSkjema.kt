/*
 * Renders the edit screen for one inspection point held by a PunktModell, plus a photo section.
 * PunktSkjerm starts the model with the id, then shows a spinner, a not-loaded message or the
 * scrolling form built by PunktInnhold. Each form edit builds a copy of the Punkt or its PunktData
 * and passes it to modell.endre, with blank text turned into null by tomSomNull. Rows that keep
 * their own typed number text (MalingRad, TallRad) rebuild it when modell.versjon or their row key
 * changes. Bildeseksjon sends camera or gallery URIs to modell.lastOppBilder, and Miniatyr loads
 * each stored image through Api.bildedata.
 */
package com.elvador.befaring

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

@Composable
fun PunktSkjerm(id: String, onTilbake: () -> Unit) {
    // viewModel() returns the same PunktModell for this owner across recompositions, so loaded
    // state survives them.
    val modell: PunktModell = viewModel()
    // The state holder itself is kept, not only its value, so PunktSkjermToppfelt can set it to
    // open the delete dialog below; bekreftSlett reads and writes the same holder.
    val bekreftSlettTilstand = remember { mutableStateOf(false) }
    var bekreftSlett by bekreftSlettTilstand
    // Runs start on first composition and again only when id changes, not on every recomposition.
    LaunchedEffect(id) { modell.start(id) }

    val punkt = modell.punkt
    // Null while punkt is null or when finnDel finds no part for its bygningsdel; in both cases
    // the form is not shown.
    val del = punkt?.let { finnDel(it.bygningsdel) }

    Scaffold(
        topBar = {
            Toppfelt(if (del != null) delNavn(del) else "", onTilbake) {
                PunktSkjermToppfelt(punkt, modell, onTilbake, bekreftSlettTilstand)
            }
        },
    ) { kant ->
        if (punkt != null && del != null) {
            // consumeWindowInsets after padding(kant) makes imePadding add only the keyboard inset
            // not already covered by the scaffold padding; verticalScroll comes last so the whole
            // form scrolls above the keyboard.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(kant)
                    .consumeWindowInsets(kant)
                    .imePadding()
                    .verticalScroll(rememberScrollState()),
            ) {
                PunktInnhold(modell, punkt, del)
                Spacer(Modifier.size(24.dp))
            }
        } else {
            // Covers both loading and a finished load that left punkt or del null.
            Box(
                modifier = Modifier.fillMaxSize().padding(kant),
                contentAlignment = Alignment.Center,
            ) {
                if (modell.laster) {
                    CircularProgressIndicator()
                } else {
                    Text(
                        stringResource(R.string.punkt_ikke_lastet),
                        modifier = Modifier.padding(32.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    // The dialog closes itself before calling modell.slett, which receives onTilbake rather than
    // having it called here.
    if (bekreftSlett) {
        AlertDialog(
            onDismissRequest = { bekreftSlett = false },
            confirmButton = {
                TextButton(onClick = {
                    bekreftSlett = false
                    modell.slett(onTilbake)
                }) { Text(stringResource(R.string.ja)) }
            },
            dismissButton = {
                TextButton(onClick = { bekreftSlett = false }) { Text(stringResource(R.string.nei)) }
            },
            title = { Text(stringResource(R.string.slett_punktet)) },
            text = { Text(stringResource(R.string.slett_punktet_tekst)) },
        )
    }
    // Clearing feil on dismiss hides the box until the model sets a new error.
    Feilboks(modell.feil) { modell.feil = null }
}

@Composable
private fun PunktInnhold(modell: PunktModell, punkt: Punkt, del: Bygningsdel) {
    // Every handler below copies from this snapshot of punkt.data, so each change starts from the
    // data of the current composition.
    val d = punkt.data
    val del_ = delNavn(del).lowercase()
    // Rebuilt when punkt changes, so the copy always wraps the newest punkt; a stale punkt would
    // undo rom or etasje edits when data is saved.
    val settData: (PunktData) -> Unit = remember(modell, punkt) { { ny -> modell.endre(punkt.copy(data = ny)) } }
    // A missing finnes or undersokt counts as yes, so only an explicit false changes the form.
    val finnes = d.finnes ?: true
    val undersokt = d.undersokt ?: true
    val velg = stringResource(R.string.velg)

    // Shown when the model restored a draft; forkastKladd lets the user drop it.
    if (modell.hentetKladd) {
        Seksjon {
            IkonTekst(R.drawable.ic_varsel, stringResource(R.string.kladd_hentet), oransje())
            TextButton(onClick = { modell.forkastKladd() }) { Text(stringResource(R.string.slett)) }
        }
    }

    Seksjon(
        bunntekst = if (finnes) null else stringResource(R.string.finnes_bunntekst, del_),
    ) {
        // Yes is stored as null and no as false, matching the default read at finnes above.
        Bryter(stringResource(R.string.finnes_i_boligen), finnes) { ja ->
            settData(d.copy(finnes = if (ja) null else false))
        }
    }
    // When the part is absent nothing else is shown, not even images, but the earlier data stays
    // in punkt.
    if (!finnes) return

    Seksjon(stringResource(R.string.seksjon_hvor)) {
        // Room and floor belong to Punkt itself, not PunktData, so they bypass settData and copy
        // punkt directly.
        Tekstfelt(stringResource(R.string.rom_ledetekst), punkt.rom ?: "",
            { modell.endre(punkt.copy(rom = tomSomNull(it))) }, autokorrigering = true)
        Tekstfelt(stringResource(R.string.etasje), punkt.etasje ?: "",
            { modell.endre(punkt.copy(etasje = tomSomNull(it))) }, autokorrigering = true)
    }

    Seksjon(stringResource(R.string.seksjon_beskrivelse)) {
        Velger(velg, d.beskrivelse, beskrivelser(delNavn(del)),
            { settData(d.copy(beskrivelse = tomSomNull(it))) }, fri = true)
        PunktInnholdSeksjon(d, settData, modell, velg)
    }

    Seksjon(
        stringResource(R.string.seksjon_undersokelse),
        bunntekst = if (undersokt) null else stringResource(R.string.undersokelse_bunntekst),
    ) {
        Bryter(stringResource(R.string.undersokt), undersokt) { settData(d.copy(undersokt = it)) }
        // Only one of the two reason fields is visible; the hidden one keeps its stored value.
        if (undersokt) {
            Tekstfelt(stringResource(R.string.undersokt_hvordan), d.undersoktHvordan ?: "",
                { settData(d.copy(undersoktHvordan = tomSomNull(it))) })
        } else {
            Tekstfelt(stringResource(R.string.ikke_undersokt_grunn), d.ikkeUndersoktGrunn ?: "",
                { settData(d.copy(ikkeUndersoktGrunn = tomSomNull(it))) })
        }
    }

    // Observation, measurements, special fields and assessment appear only when the part was
    // examined.
    if (undersokt) {
        Seksjon(
            stringResource(R.string.seksjon_observasjon),
            bunntekst = stringResource(R.string.observasjon_bunntekst),
        ) {
            Tekstfelt(stringResource(R.string.observasjon_ledetekst), d.observasjon ?: "",
                { settData(d.copy(observasjon = tomSomNull(it))) })
        }

        // A null list counts as empty; deleting the last row stores null again instead of an empty
        // list.
        val malinger = d.malinger ?: emptyList()
        Seksjon(stringResource(R.string.seksjon_malinger)) {
            // The row key joins index, count and version, for example "1/3/7"; deleting a row
            // changes the count, so every row rebuilds its typed text from the stored values.
            malinger.forEachIndexed { i, m ->
                MalingRad(m, "$i/${malinger.size}/${modell.versjon}", onEndre = { ny ->
                    val liste = malinger.toMutableList().also { it[i] = ny }
                    settData(d.copy(malinger = liste))
                }, onSlett = {
                    val liste = malinger.toMutableList().also { lst -> lst.removeAt(i) }
                    settData(d.copy(malinger = liste.ifEmpty { null }))
                })
                HorizontalDivider()
            }
            // Appends a fresh Maling at the end of the list.
            TextButton(onClick = {
                settData(d.copy(malinger = malinger + Maling()))
            }) {
                Text(stringResource(R.string.legg_til))
            }
        }

        // Only parts listed in SAERFELT get the special-field section.
        val saerfelt = SAERFELT[punkt.bygningsdel]
        if (saerfelt != null) {
            Seksjon(
                stringResource(R.string.seksjon_saerfelt, del_),
                bunntekst = stringResource(R.string.saerfelt_bunntekst),
            ) {
                saerfelt.forEach { f ->
                    SaerfeltRad(f, d.saerfelt, modell.versjon) { ny ->
                        val m = (d.saerfelt ?: emptyMap()).toMutableMap()
                        // A null value removes the key, and an emptied map is stored as null.
                        if (ny == null) m.remove(f.nokkel) else m[f.nokkel] = ny
                        settData(d.copy(saerfelt = m.ifEmpty { null }))
                    }
                }
            }
        }

        Seksjon(
            stringResource(R.string.seksjon_vurdering),
            bunntekst = if (del.ingenTg) stringResource(R.string.ingen_tg_bunntekst, del_) else null,
        ) {
            // Parts marked ingenTg record a yes/no deviation instead of a condition grade.
            if (del.ingenTg) {
                Bryter(stringResource(R.string.avvik_funnet), d.avvik ?: false) {
                    settData(d.copy(avvik = it))
                }
            } else {
                // The empty option stands for not set, and tomSomNull stores it as null.
                Velger(stringResource(R.string.forelopig_tg), d.forelopigTg ?: "",
                    listOf("" to stringResource(R.string.ikke_satt)) + TG_VALG.map { it to it },
                    { settData(d.copy(forelopigTg = tomSomNull(it))) })
            }
            Tekstfelt(stringResource(R.string.antatt_aarsak), d.antattAarsak ?: "",
                { settData(d.copy(antattAarsak = tomSomNull(it))) })
            Bryter(stringResource(R.string.aarsak_pavist), d.aarsakPavist ?: false) {
                settData(d.copy(aarsakPavist = it))
            }
            Tekstfelt(stringResource(R.string.konsekvens_uten_tiltak), d.konsekvens ?: "",
                { settData(d.copy(konsekvens = tomSomNull(it))) })
        }
    }

    Seksjon(stringResource(R.string.seksjon_tiltak)) {
        Tekstfelt(stringResource(R.string.hva_maa_gjores), d.tiltak ?: "",
            { settData(d.copy(tiltak = tomSomNull(it))) })
        // Cost fields appear only for the exact value "TG3"; their data stays when the grade
        // changes.
        if (d.forelopigTg == "TG3") {
            // Without a loaded company configuration the list offers only the empty choose option.
            val intervaller = Api.foretak?.konfig?.intervaller ?: emptyList()
            Velger(stringResource(R.string.kostnadsintervall), d.kostnadsintervallId ?: "",
                listOf("" to velg) + intervaller.map { it.id to it.etikett },
                { settData(d.copy(kostnadsintervallId = tomSomNull(it))) })
            Tekstfelt(stringResource(R.string.anslag_gjelder), d.anslagDekker ?: "",
                { settData(d.copy(anslagDekker = tomSomNull(it))) })
            Tekstfelt(stringResource(R.string.anslag_dekker_ikke), d.anslagDekkerIkke ?: "",
                { settData(d.copy(anslagDekkerIkke = tomSomNull(it))) })
        }
    }

    // Photos are shown whenever the part exists, whether or not it was examined.
    Bildeseksjon(modell)
}

@Composable
private fun MalingRad(maling: Maling, nokkel: String, onEndre: (Maling) -> Unit, onSlett: () -> Unit) {
    // The typed text is kept until the row's key (index, count, version) changes
    var verdiTekst by remember(nokkel) {
        // A row with value 0.0 and empty type and unit starts with an empty field instead of the
        // text tallTekst gives for 0.0.
        mutableStateOf(if (maling.verdi == 0.0 && maling.type.isEmpty() && maling.enhet.isEmpty()) "" else tallTekst(maling.verdi))
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Tekstfelt(stringResource(R.string.maling_type), maling.type,
            { onEndre(maling.copy(type = it)) }, autokorrigering = true)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The raw text is kept locally so partial input is not reformatted while typing; text
            // lesTall cannot read is stored as 0.0.
            Tekstfelt(stringResource(R.string.maling_verdi), verdiTekst, { ny ->
                verdiTekst = ny
                onEndre(maling.copy(verdi = lesTall(ny) ?: 0.0))
            }, modifier = Modifier.weight(1f), keyboardType = KeyboardType.Decimal, autokorrigering = true)
            Tekstfelt(stringResource(R.string.maling_enhet), maling.enhet,
                { onEndre(maling.copy(enhet = it)) }, modifier = Modifier.weight(1f), keyboardType = KeyboardType.Ascii, autokorrigering = true)
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Tekstfelt(stringResource(R.string.maling_sted), maling.sted ?: "",
                { onEndre(maling.copy(sted = tomSomNull(it))) }, modifier = Modifier.weight(1f), autokorrigering = true)
            IconButton(onClick = onSlett) { Icon(painterResource(R.drawable.ic_slett), stringResource(R.string.slett)) }
        }
    }
}

@Composable
private fun SaerfeltRad(
    saerfelt: Saerfelt,
    verdier: Map<String, JsonElement>?,
    versjon: Int,
    onEndre: (JsonElement?) -> Unit,
) {
    val etikett = stringResource(saerfelt.etikett)
    // A missing key or a non-primitive value counts as not registered.
    val verdi = verdier?.get(saerfelt.nokkel) as? JsonPrimitive
    val ikkeRegistrert = stringResource(R.string.ikke_registrert)
    when (val s = saerfelt.slag) {
        is Slag.JaNei -> {
            // Only non-string primitives are read as booleans, so a stored string shows as not
            // registered; choosing the empty option removes the key.
            val gjeldende = verdi?.takeIf { !it.isString }?.booleanOrNull
            Velger(etikett,
                gjeldende?.let { if (it) "ja" else "nei" } ?: "",
                listOf("" to ikkeRegistrert, "ja" to stringResource(R.string.ja), "nei" to stringResource(R.string.nei)),
                { ny -> onEndre(if (ny.isEmpty()) null else JsonPrimitive(ny == "ja")) })
        }
        is Slag.Valg -> {
            // Only string primitives are read as the chosen value.
            val gjeldende = verdi?.takeIf { it.isString }?.content ?: ""
            Velger(etikett, gjeldende,
                listOf("" to ikkeRegistrert) + s.valg.map { it to valgTekst(it) },
                { ny -> onEndre(if (ny.isEmpty()) null else JsonPrimitive(ny)) })
        }
        is Slag.Tall -> TallRad(saerfelt.nokkel, etikett, stringResource(s.enhet), verdi, versjon, KeyboardType.Decimal, onEndre)
        is Slag.Aar -> TallRad(saerfelt.nokkel, etikett, null, verdi, versjon, KeyboardType.Number, onEndre)
        is Slag.Tekst -> Tekstfelt(etikett, verdi?.takeIf { it.isString }?.content ?: "",
            { ny -> onEndre(if (ny.isEmpty()) null else JsonPrimitive(ny)) })
    }
}

@Composable
private fun TallRad(nokkel: String, etikett: String, enhet: String?, verdi: JsonPrimitive?, versjon: Int, keyboardType: KeyboardType, onEndre: (JsonElement?) -> Unit) {
    // The typed text is reset when the key or versjon changes; it starts from a numeric,
    // non-string value or stays empty.
    var tekst by remember(nokkel, versjon) { mutableStateOf((verdi?.takeIf { !it.isString }?.doubleOrNull)?.let(::tallTekst) ?: "") }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(etikett, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // Example: "12" reads as 12.0, equals rint(12.0) and is below 1E15, so 12L is stored;
        // "12.5" stays a double; text lesTall cannot read removes the key.
        OutlinedTextField(value = tekst, onValueChange = { ny ->
            tekst = ny
            val tall = lesTall(ny)
            // Whole numbers within long precision are stored as integers
            onEndre(
                if (tall == null) null
                else if (tall == Math.rint(tall) && Math.abs(tall) < 1E15) JsonPrimitive(tall.toLong())
                else JsonPrimitive(tall)
            )
        }, modifier = Modifier.width(110.dp), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboardType))
        enhet?.let {
            Spacer(Modifier.width(6.dp))
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun Bildeseksjon(modell: PunktModell) {
    val kontekst = LocalContext.current
    // Checked once per composition lifetime; devices without any camera get no photo button.
    val harKamera = remember { kontekst.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // Kept as a String in saved state so the camera result can still find its target file if the
    // activity is recreated while the camera app is open.
    var ventendeUri by rememberSaveable { mutableStateOf<String?>(null) }

    val kameraFeil = stringResource(R.string.feil_kamera)
    val tillatelseFeil = stringResource(R.string.feil_kamera_tillatelse)
    // The pending URI is cleared before the upload, and nothing is uploaded when the capture was
    // cancelled or no URI was pending; camera uploads pass true, gallery uploads false.
    val kamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = ventendeUri
        ventendeUri = null
        if (ok && uri != null) modell.lastOppBilder(listOf(Uri.parse(uri)), true)
    }
    val startKamera = {
        try {
            // Each photo gets a random file name under cacheDir/kamera, so captures never
            // overwrite each other.
            val mappe = File(kontekst.cacheDir, "kamera").also { it.mkdirs() }
            val fil = File(mappe, "${UUID.randomUUID()}.jpg")
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority, which the catch below turns into the camera error.
            val uri = FileProvider.getUriForFile(kontekst, "${kontekst.packageName}.fileprovider", fil)
            // Stored before launch so the result callback can read it.
            ventendeUri = uri.toString()
            kamera.launch(uri)
        } catch (e: ActivityNotFoundException) {
            modell.visFeil(kameraFeil)
        } catch (e: IllegalArgumentException) {
            modell.visFeil(kameraFeil)
        } catch (e: SecurityException) {
            modell.visFeil(tillatelseFeil)
        }
    }
    // When permission is granted the camera starts straight away; a refusal shows the permission
    // error.
    val tillatelse = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { gitt ->
        if (gitt) startKamera() else modell.visFeil(tillatelseFeil)
    }
    // Allows at most 10 images; a cancelled pick returns an empty list, which is ignored.
    val galleri = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10),
    ) { uris -> if (uris.isNotEmpty()) modell.lastOppBilder(uris, false) }

    Seksjon(stringResource(R.string.bilder_antall, modell.bilder.size)) {
        if (modell.bilder.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                modell.bilder.forEach { Miniatyr(it.sti) }
            }
        }
        // lasterOpp counts uploads in progress; any positive count shows the indicator.
        if (modell.lasterOpp > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.laster_opp), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (harKamera) {
            TextButton(onClick = {
                when {
                    // Permission is checked on each tap and requested only when not already
                    // granted.
                    ContextCompat.checkSelfPermission(kontekst, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED -> startKamera()
                    else -> tillatelse.launch(Manifest.permission.CAMERA)
                }
            }) { Text(stringResource(R.string.ta_bilde)) }
        }
        TextButton(onClick = {
            try {
                galleri.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } catch (e: ActivityNotFoundException) {
                // A device with no picker shows the camera error text.
                modell.visFeil(kameraFeil)
            }
        }) { Text(stringResource(R.string.velg_fra_bibliotek)) }
    }
}

@Composable
private fun Miniatyr(sti: String) {
    // Reset for each new path, so a reused composable never shows another image's bitmap.
    var bilde by remember(sti) { mutableStateOf<ImageBitmap?>(null) }
    // Cancelled when sti changes or the thumbnail leaves composition; decoding runs on the Default
    // dispatcher, away from the main thread.
    LaunchedEffect(sti) {
        try {
            // Only ApiFeil is caught here; other exceptions from the fetch or decode are not
            // handled in this block.
            val data = Api.bildedata(sti)
            bilde = withContext(Dispatchers.Default) { hentMiniatyr(data) }
        } catch (e: ApiFeil) {
            // The thumbnail keeps showing the progress indicator
        }
    }
    Box(
        modifier = Modifier
            .size(84.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // A local copy gives a smart cast from the delegated state property.
        val bm = bilde
        if (bm != null) {
            Image(bm, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
    }
}
