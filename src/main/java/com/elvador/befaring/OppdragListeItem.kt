/*
 * Shows one tappable row of a lazy list for the Oppdrag at the given index: the title, then a
 * muted line with the inspection date and status text, and a divider below. Tapping the row passes
 * that Oppdrag to onAapne.
 */
package com.elvador.befaring

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Én rad i oppdragslisten: tittel over dato og status. */
@Composable
fun LazyItemScope.OppdragListeItem(
    items: List<Oppdrag>,
    index: Int,
    onAapne: (Oppdrag) -> Unit,
) {
    // The index must lie within items, or this lookup throws.
    val oppdrag = items[index]
    val status = statusTekst(oppdrag.status)
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onAapne(oppdrag) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(oppdrag.tittel, style = MaterialTheme.typography.titleMedium)
        // listOfNotNull drops null parts, so if befaringsdato is null only the status text shows.
        // With both present they are joined as "date · status".
        val info = listOfNotNull(oppdrag.befaringsdato, status).joinToString(" · ")
        Text(
            info,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    HorizontalDivider()
}
