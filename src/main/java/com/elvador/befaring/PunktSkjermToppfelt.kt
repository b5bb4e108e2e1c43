/*
 * Places the delete and save actions in a row, and both appear only when an existing punkt is
 * passed in.
 */
package com.elvador.befaring

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/** Slette- og lagreknapp, som bare står framme på eksisterende punkter. */
@Composable
internal fun RowScope.PunktSkjermToppfelt(
    punkt: Punkt?,
    vm: PunktModell,
    onTilbake: () -> Unit,
    bekreftSlett: MutableState<Boolean>
) {
    if (punkt != null) {
        // Nothing is deleted here; the button only sets the shared bekreftSlett flag to true for
        // whoever reads it.
        IconButton(onClick = { bekreftSlett.value = true }) {
            Icon(painterResource(R.drawable.ic_slett), stringResource(R.string.slett))
        }
        // Save is disabled while vm.lagrer is true, so this button cannot start a second save, and
        // onTilbake is handed to vm.lagre.
        TextButton(onClick = { vm.lagre(onTilbake) }, enabled = !vm.lagrer) {
            Text(stringResource(R.string.lagre))
        }
    }
}
