package com.elvador.befaring

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Inne i `Row` i [SeksjonInnhold]: knapp som viser [dato], åpner datovelgeren ved klikk. */
@Composable
internal fun RowScope.DatoKnappInnhold(
    visDatovelger: () -> Unit,
    dato: MutableState<String>,
) {
    // Shows dato exactly as stored. An empty value gives a button with no visible text that still
    // opens the picker.
    TextButton(onClick = visDatovelger) {
        Text(dato.value)
    }
}
