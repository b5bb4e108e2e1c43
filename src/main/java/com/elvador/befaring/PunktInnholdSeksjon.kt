/*
 * Shows the material, year-with-source and documentation inputs for one PunktData. Material,
 * source and documentation edits go back through settData as a copy of d with one field replaced.
 * The year is held as text in vm and changed through vm.settAarstall.
 */
package com.elvador.befaring

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

/** Materiale, årstall med kilde og fremlagt dokumentasjon. */
@Composable
internal fun ColumnScope.PunktInnholdSeksjon(
    d: PunktData,
    settData: (PunktData) -> Unit,
    vm: PunktModell,
    velg: String
) {
    // A null material is shown as an empty field, and the typed text passes through tomSomNull
    // before it is stored.
    Tekstfelt(
        stringResource(R.string.materiale_type),
        d.materiale ?: "",
        { settData(d.copy(materiale = tomSomNull(it))) }
    )

    Tekstfelt(
        stringResource(R.string.aarstall),
        vm.aarstall,
        { vm.settAarstall(it) },
        keyboardType = KeyboardType.Number,
        singleLine = true
    )
    // Kilden kan bare velges når årstall er fylt ut.
    if (vm.aarstall.isNotEmpty()) Velger(
        stringResource(R.string.kilde_aarstall),
        d.aarstallKilde ?: "",
        listOf("" to velg) + KILDER.map { it to valgTekst(it) },
        { settData(d.copy(aarstallKilde = tomSomNull(it))) }
    )

    Tekstfelt(
        stringResource(R.string.dokumentasjon_fremlagt),
        d.dokumentasjon ?: "",
        { settData(d.copy(dokumentasjon = tomSomNull(it))) }
    )

}
