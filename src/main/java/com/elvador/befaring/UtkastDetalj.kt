/*
 * Shows one draft for a given id and lets the user copy its text, approve or undo approval, delete
 * it, or edit its fields. UtkastSkjerm loads the draft into a UtkastModell and picks the read-only
 * view or the editor. The choice depends on whether modell.redigerer holds a UtkastFelt: a copy of
 * the fields opens the editor, and null closes it. Every edit replaces modell.redigerer with a new
 * copy, so the editor keeps no state of its own. Model errors appear in a Feilboks whose callback
 * clears modell.feil.
 */
package com.elvador.befaring

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun UtkastSkjerm(id: String, onTilbake: () -> Unit) {
    val modell: UtkastModell = viewModel()
    // Keyed on id, so modell.last runs again only when the id changes, not on every recomposition;
    // viewModel() returns the same model instance across recompositions for this owner.
    LaunchedEffect(id) { modell.last(id) }
    val u = modell.utkast
    val re = modell.redigerer
    // The editor needs both a loaded draft and a field copy; if redigerer is set while utkast is
    // still null, the read-only view is shown instead.
    if (u != null && re != null) {
        // This handler exists only while editing, so system back sets redigerer to null, dropping
        // the edited copy and returning to the view rather than leaving the screen.
        BackHandler { modell.redigerer = null }
        RedigerUtkast(modell, re, finnDel(u.bygningsdel).ingenTg)
    } else {
        UtkastVisning(modell, u, onTilbake)
    }
    // Composed after both branches, so errors appear over the view and the editor alike.
    Feilboks(modell.feil) { modell.feil = null }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UtkastVisning(modell: UtkastModell, u: Utkast?, onTilbake: () -> Unit) {
    val kontekst = LocalContext.current
    // Holds the string resource shown on the copy button after a copy, and null means the default
    // label. It is remembered here only, so it resets whenever this view leaves composition, for
    // example while the editor is open.
    var kopiert by remember { mutableStateOf<Int?>(null) }
    val rod = MaterialTheme.colorScheme.error

    Scaffold(
        topBar = {
            Toppfelt(u?.sti?.substringAfterLast(" > ") ?: stringResource(R.string.utkast), onTilbake)
        },
    ) { kant ->
        if (u == null) {
            Box(Modifier.fillMaxSize().padding(kant), contentAlignment = Alignment.Center) {
                // With no draft and no load in progress, the body stays empty and only Feilboks
                // can explain why.
                if (modell.laster) CircularProgressIndicator()
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(kant).verticalScroll(rememberScrollState()),
            ) {
                Seksjon {
                    if (u.bygningsdel.isNotBlank()) Text(u.bygningsdel)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any type other than "AVVIK" or "SVIKT", including an unknown or empty
                        // one, is labelled as a merknad.
                        val label = when (u.type) {
                            "AVVIK" -> stringResource(R.string.avvik)
                            "SVIKT" -> stringResource(R.string.svikt)
                            else -> stringResource(R.string.merknad)
                        }
                        Text(label, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.width(8.dp))
                        // Custom drafts get a chip whose onClick does nothing. The others show a
                        // code built from takstnr and bygningsdelgruppe: 3 and 2 give "3.2".
                        if (u.egendefinert) {
                            AssistChip(
                                onClick = {},
                                label = { Text(stringResource(R.string.egendefinert)) },
                                leadingIcon = { Icon(Icons.Default.Sell, null, Modifier.size(16.dp)) },
                            )
                        } else {
                            Text("${u.takstnr}.${u.bygningsdelgruppe}")
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(if (u.hentetFraLib) "Hentet fra biblioteket" else "Lokalt", color = rod)
                }

                if (u.antakelser.isNotEmpty()) {
                    Seksjon(stringResource(R.string.antakelser_tittel)) {
                        u.antakelser.forEach { Text(it) }
                    }
                }

                // Selve kopien
                Seksjon(
                    stringResource(R.string.felt_for_ivit),
                    stringResource(
                        if (u.godkjent) R.string.kopier_bunntekst_godkjent
                        else R.string.kopier_bunntekst_ikke,
                    ),
                ) {
                    // Lets the user select part of the text, in addition to copying all of it with
                    // the button below.
                    SelectionContainer { Text(u.tekst) }
                    Spacer(Modifier.height(8.dp))
                    // Puts the whole of u.tekst on the clipboard as plain text labelled "kopi",
                    // then switches the button label to the copied message until kopiert resets.
                    OutlinedButton(onClick = {
                        val cm = kontekst.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("kopi", u.tekst))
                        kopiert = R.string.kopiert
                    }) {
                        Icon(Icons.Default.ContentCopy, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(kopiert ?: R.string.kopier))
                    }
                }

                Seksjon {
                    if (u.merknad.isNotBlank()) Text(u.merknad)
                    u.puljegruppe?.let {
                        Text(stringResource(R.string.puljegruppe) + ": " + it, style = MaterialTheme.typography.bodySmall)
                    }
                    // Godkjenning og angring setter bare status; redigering åpner RedigerUtkast.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (u.godkjent) {
                            // Both status buttons are disabled while modell.jobber is true, so
                            // another status change cannot be started from here before the current
                            // one finishes.
                            OutlinedButton(onClick = { modell.settStatus("utkast") }, enabled = !modell.jobber) {
                                Text(stringResource(R.string.angre_godkjenning))
                            }
                        } else {
                            Button(onClick = { modell.settStatus("godkjent") }, enabled = !modell.jobber) {
                                Text(stringResource(R.string.godkjenn_punktet))
                            }
                        }
                        // Editing starts from u.felt, and this button is not disabled by
                        // modell.jobber.
                        OutlinedButton(onClick = { modell.redigerer = u.felt }) { Text(stringResource(R.string.rediger)) }
                    }
                    // slett receives the id and onTilbake, and this screen does not navigate back
                    // itself, so whether it closes after deletion depends on the model.
                    OutlinedButton(onClick = { modell.slett(u.id, onTilbake) }, colors = ButtonDefaults.outlinedButtonColors(contentColor = rod)) {
                        Text(stringResource(R.string.slett))
                    }
                }
                Spacer(Modifier.size(24.dp))
            }
        }
    }
}

/**
 * Redigering av feltene i et utkast.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RedigerUtkast(modell: UtkastModell, f: UtkastFelt, ingenTg: Boolean) {
    // Avbryt clears redigerer the same way system back does. lagreOgKontroller receives no fields,
    // so it saves from the model, where every edit is already stored. consumeWindowInsets comes
    // before imePadding so the keyboard padding does not add the scaffold's inset a second time.
    Scaffold(
        topBar = {
            Toppfelt(
                stringResource(R.string.rediger_utkast),
                onTilbake = { modell.redigerer = null },
                tilbakeTekst = R.string.avbryt,
                handlinger = {
                    TextButton(onClick = { modell.lagreOgKontroller() }) { Text(stringResource(R.string.lagre)) }
                },
            )
        },
    ) { kant ->
        Column(
            modifier = Modifier.fillMaxSize().padding(kant).consumeWindowInsets(kant)
                .imePadding().verticalScroll(rememberScrollState()),
        ) {
            // Each row writes back a copy of f with one field replaced. f is the value from the
            // latest recomposition, so every change must recompose before the next keystroke
            // builds on it.
            Rad(stringResource(R.string.kopi_beskrivelse), f.beskrivelse) { modell.redigerer = f.copy(beskrivelse = it) }
            Rad(stringResource(R.string.kopi_aarstall_kilde), f.aarstallKilde) { modell.redigerer = f.copy(aarstallKilde = it) }
            Rad(stringResource(R.string.kopi_vurdering), f.vurderingAvAvvik) { modell.redigerer = f.copy(vurderingAvAvvik = it) }
            Rad(stringResource(R.string.aarsak), f.aarsak) { modell.redigerer = f.copy(aarsak = it) }
            Rad(stringResource(R.string.konsekvens), f.konsekvens) { modell.redigerer = f.copy(konsekvens = it) }
            Rad(stringResource(R.string.tiltak), f.tiltak) { modell.redigerer = f.copy(tiltak = it) }

            Seksjon(stringResource(R.string.tg_og_anslag)) {
                Text(stringResource(R.string.tg_intro), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                // A null TG is shown as an empty field, and typed input passes through tomSomNull
                // before it is stored.
                OutlinedTextField(
                    value = f.tg ?: "", onValueChange = { modell.redigerer = f.copy(tg = tomSomNull(it)) },
                    label = { Text(stringResource(R.string.tg_og_anslag)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // The anslag is stored as the raw typed text; "NOK " is only a visual prefix and
                // is not part of the value.
                OutlinedTextField(
                    value = f.anslag, onValueChange = { modell.redigerer = f.copy(anslag = it) },
                    label = { Text(stringResource(R.string.anslag_felt)) },
                    prefix = { Text("NOK ") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(4.dp))
                // Replaces the whole field set in one step with what tilAnsvarlig builds from the
                // current fields and ingenTg. Any text typed into those fields can be lost.
                OutlinedButton(
                    onClick = { modell.redigerer = tilAnsvarlig(f, ingenTg) },
                    modifier = Modifier.semantics { contentDescription = "Bruk faste tekster " },
                ) { Text(stringResource(R.string.bruk_faste_tekster)) }
            }
            Spacer(Modifier.size(24.dp))
        }
    }
}

@Composable
private fun Rad(tittel: String, verdi: String, onEndre: (String) -> Unit) {
    Seksjon(tittel) {
        // Each row is its own titled Seksjon. maxLines = 12 caps the field's height, and longer
        // text scrolls inside the field.
        OutlinedTextField(value = verdi, onValueChange = onEndre, modifier = Modifier.fillMaxWidth(), maxLines = 12)
    }
}
