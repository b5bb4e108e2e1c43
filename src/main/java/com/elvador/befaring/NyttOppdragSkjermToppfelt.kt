/*
 * Builds the top bar through `Toppfelt`, passing a title string, `onFerdig` and the
 * `R.string.avbryt` resource.
 */
package com.elvador.befaring

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun NyttOppdragSkjermToppfelt(
    onFerdig: () -> Unit,
    lagre: () -> Unit,
    tittel: MutableState<String>,
    lagrer: MutableState<Boolean>,
) {
    Toppfelt(
        stringResource(R.string.nytt_oppdrag),
        onFerdig,
        R.string.avbryt,
    ) {
        // Passes `tittel` and `lagrer` through unchanged, so the button's enabled state follows
        // the caller's states.
        NyttOppdragSkjermLagreKnapp(lagre, tittel, lagrer)
    }
}
