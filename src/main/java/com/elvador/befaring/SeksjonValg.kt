/*
 * Binds three MutableStates to two Velger pickers and a numeric text field. The picker options
 * come from BYGNINGSTYPER and KILDER, and each entry is paired with `valgTekst(entry)`.
 */
package com.elvador.befaring

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

/**
 * Den andre Seksjon-blokken: bygningstype, byggeår (bare sifre, høyst fire) og kilde for byggeår.
 */
@Composable
internal fun ColumnScope.SeksjonValg(
    bygningstype: MutableState<String>,
    byggeaar: MutableState<String>,
    kilde: MutableState<String>,
) {
    // Whatever value Velger reports is written unchanged into `bygningstype`.
    Velger(
        label = stringResource(R.string.type),
        value = bygningstype.value,
        options = BYGNINGSTYPER.map { it to valgTekst(it) },
        onValueChange = { bygningstype.value = it },
    )

    // Input is cleaned on every change by dropping non-digits and keeping the first four digits,
    // so "19a8 52" becomes "1985".
    Tekstfelt(
        label = stringResource(R.string.byggeaar),
        value = byggeaar.value,
        onValueChange = { byggeaar.value = it.filter(Char::isDigit).take(4) },
        keyboardType = KeyboardType.Number,
        singleLine = true,
    )

    // Follows the same pattern as the first picker and stores the reported value in `kilde`.
    Velger(
        label = stringResource(R.string.kilde_byggeaar),
        value = kilde.value,
        options = KILDER.map { it to valgTekst(it) },
        onValueChange = { kilde.value = it },
    )
}
