/*
 * Draws each Punkt as a clickable row with its name, at most one status line and a TgMerke badge,
 * with a divider after each row, then adds a button that opens a dropdown menu. Tapping a row
 * passes the point's id to onPunkt. The same callback goes to OppdragDetaljMeny inside the menu.
 * Whether the menu is open lives in the caller-owned leggTilMeny state, which the button sets and
 * the menu's dismiss clears.
 */
package com.elvador.befaring

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.OppdragDetaljPunkterInnhold(
    punkter: List<Punkt>,
    onPunkt: (String) -> Unit,
    kladder: Set<String>,
    leggTilMeny: MutableState<Boolean>,
    vm: OppdragDetaljModell,
    id: String
) {
    punkter.forEach { p ->
        val d = finnDel(p.bygningsdel)
        val obs = p.data.observasjon
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onPunkt(p.id) }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width the spacer and badge leave, so the badge
            // stays at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(punktNavn(p))
                // Status precedence: an unsaved draft beats finnes == false, which beats a
                // non-empty observation; otherwise no second line is shown.
                if (p.id in kladder) {
                    Text(
                        stringResource(R.string.ulagret_kladd),
                        style = MaterialTheme.typography.bodySmall,
                        color = oransje()
                    )
                } else if (p.data.finnes == false) {
                    Text(
                        stringResource(R.string.finnes_ikke),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else if (!obs.isNullOrEmpty()) {
                    // Limited to one line and cut with an ellipsis.
                    Text(
                        obs,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // The badge is null when the part found by finnDel has ingenTg or finnes is false. It
            // is "TGIU" when undersokt is exactly false, and forelopigTg otherwise. For example,
            // finnes null and undersokt null gives forelopigTg.
            TgMerke(
                when {
                    d.ingenTg || p.data.finnes == false -> null
                    p.data.undersokt == false -> "TGIU"
                    else -> p.data.forelopigTg
                }
            )
        }
        HorizontalDivider()
    }
    Box {
        // The button only sets the shared state to true; the menu reads it for expanded.
        TextButton(onClick = { leggTilMeny.value = true }) {
            Text(stringResource(R.string.legg_til))
        }
        DropdownMenu(
            expanded = leggTilMeny.value,
            onDismissRequest = { leggTilMeny.value = false }
        ) { OppdragDetaljMeny(vm, id, onPunkt, leggTilMeny) }
    }
}
