/*
 * Renders a text button that calls `lagre` on click and is enabled only while `tittel` is
 * non-empty and `lagrer` is false.
 */
package com.elvador.befaring

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.NyttOppdragSkjermLagreKnapp(
    lagre: () -> Unit,
    tittel: MutableState<String>,
    lagrer: MutableState<Boolean>,
) {
    // Both states are read during composition, so a change to either one updates whether the
    // button is enabled.
    TextButton(
        onClick = lagre,
        enabled = tittel.value.isNotEmpty() && !lagrer.value,
    ) {
        Text(stringResource(R.string.lagre))
    }
}
