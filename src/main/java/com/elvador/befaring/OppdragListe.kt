/*
 * Two Compose screens: one lists assignments from OppdragListeModell, and one is a form for
 * creating a new assignment. The list screen asks the model to load once on entry and shows either
 * a centred empty-state text or a lazy list, with model errors shown in Feilboks. The form keeps
 * each field in saveable state and hands those state holders to NyttOppdragLagre inside a
 * coroutine. It also passes the lagrer and feil holders there for progress and error reporting.
 * The date field can be filled from a platform DatePickerDialog.
 */
package com.elvador.befaring

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlinx.coroutines.launch

/** Liste over oppdrag, med egen tekst når ingen oppdrag finnes. */
@Composable
fun OppdragListeSkjerm(onAapne: (String) -> Unit, onNytt: () -> Unit) {
    val vm: OppdragListeModell = viewModel()
    val meny = remember { mutableStateOf(false) }
    // The Unit key makes the load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.last() }

    Scaffold(topBar = {
        Toppfelt(stringResource(R.string.oppdrag_tittel)) {
            OppdragListeSkjermToppfelt(onNytt, meny, vm).invoke(this)
        }
    }) { p ->
        when {
            // Checking lastet keeps the empty-state text hidden until loading has finished; before
            // that an empty list is drawn instead.
            vm.lastet && vm.oppdrag.isEmpty() -> {
                Column(
                    Modifier.fillMaxSize().padding(p).padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.ingen_oppdrag), style = MaterialTheme.typography.titleLarge)
                    Text(
                        stringResource(R.string.ingen_oppdrag_tekst),
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize().padding(p)) {
                // Keying by id keeps each row's state tied to its assignment when the list
                // changes; Compose requires these keys to be unique.
                items(vm.oppdrag, key = { it.id }) { o ->
                    OppdragListeItem(vm.oppdrag, vm.oppdrag.indexOf(o)) { onAapne(it.id) }
                }
            }
        }
    }

    Feilboks(vm.feil, { vm.feil = null })
}

/** Skjema for å opprette et nytt oppdrag. */
@Composable
fun NyttOppdragSkjerm(onFerdig: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tittel = rememberSaveable { mutableStateOf("") }
    val adresse = rememberSaveable { mutableStateOf("") }
    // The date is stored as an ISO string, yyyy-MM-dd, the format LocalDate.toString produces and
    // LocalDate.parse reads back.
    val dato = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val bygningstype = rememberSaveable { mutableStateOf(BYGNINGSTYPER[0]) }
    val byggeaar = rememberSaveable { mutableStateOf("") }
    val kilde = rememberSaveable { mutableStateOf(KILDER[0]) }
    // Unlike the fields above, lagrer and feil use plain remember, so they are not restored from
    // saved state.
    val lagrer = remember { mutableStateOf(false) }
    val feil = remember { mutableStateOf<String?>(null) }

    // The keys are the state holders themselves, which stay the same across recompositions, so the
    // lambda is rebuilt only when scope or onFerdig changes.
    val lagre = remember(scope, onFerdig, byggeaar, tittel, adresse, dato, bygningstype, kilde) {
        {
            scope.launch {
                NyttOppdragLagre(onFerdig, lagrer, byggeaar, tittel, adresse, dato, bygningstype, kilde, feil).lagre()
            }
            // Returning Unit makes the lambda's type () -> Unit instead of returning the launched
            // Job.
            Unit
        }
    }

    val visDatovelger = remember(dato, context) {
        {
            // Ugyldig dato i feltet gir dagens dato som startverdi.
            val valgt = try { LocalDate.parse(dato.value) } catch (_: DateTimeParseException) { LocalDate.now() }
            DatePickerDialog(
                context,
                { _, aar, maned, dag -> dato.value = LocalDate.of(aar, maned + 1, dag).toString() },
                valgt.year, valgt.monthValue - 1, valgt.dayOfMonth,
            ).show()
        }
    }

    Scaffold(topBar = { NyttOppdragSkjermToppfelt(onFerdig, lagre, tittel, lagrer) }) { p ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(p)
                .consumeWindowInsets(p)
                .imePadding()
                .verticalScroll(rememberScrollState()),
        ) {
            Seksjon(stringResource(R.string.seksjon_oppdrag)) {
                SeksjonInnhold(tittel, adresse, visDatovelger, dato)
            }

            Seksjon(stringResource(R.string.seksjon_bygning)) {
                SeksjonValg(bygningstype, byggeaar, kilde)
            }
        }
    }

    // Feilboks is placed after the Scaffold so it is drawn on top, and dismissing it clears the
    // message.
    Feilboks(feil.value, { feil.value = null })
}
