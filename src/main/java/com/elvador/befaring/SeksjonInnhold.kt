/*
 * Lays out, inside the caller's column, two single-line text fields bound to `tittel` and
 * `adresse`, followed by a row with a label and the date button. Each field writes every edit
 * straight back to its MutableState, so the caller sees the values at once. Choosing a date is
 * left to `visDatovelger`, which the caller supplies.
 */
package com.elvador.befaring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/** Feltene inni Seksjon-blokken i [NyttOppdragSkjerm]. */
@Composable
internal fun ColumnScope.SeksjonInnhold(
    tittel: MutableState<String>,
    adresse: MutableState<String>,
    visDatovelger: () -> Unit,
    dato: MutableState<String>,
) {
    // The text is stored unfiltered; an empty value keeps NyttOppdragSkjermLagreKnapp disabled
    // when it receives the same state.
    Tekstfelt(
        label = stringResource(R.string.tittel_ledetekst),
        value = tittel.value,
        onValueChange = { tittel.value = it },
        singleLine = true,
    )

    Tekstfelt(
        label = stringResource(R.string.adresse),
        value = adresse.value,
        onValueChange = { adresse.value = it },
        singleLine = true,
    )

    // «Befaringsdato»-raden med valgt dato.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the label all the width the button does not use, which pushes the
        // button to the row's end.
        Text(stringResource(R.string.befaringsdato), modifier = Modifier.weight(1f))
        // This call sits inside the Row, which supplies the RowScope receiver that
        // DatoKnappInnhold needs.
        DatoKnappInnhold(visDatovelger, dato)
    }
}
