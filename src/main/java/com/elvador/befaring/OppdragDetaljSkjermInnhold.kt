/*
 * Renders the scrollable body of the assignment detail screen as a single Column of sections. The
 * sections are the assignment card, the points, checklist progress, draft actions and, when drafts
 * exist, a status list of drafts. All data comes in through the constructor. The only state
 * involved is the scroll state remembered inside invoke and the shared leggTilMeny MutableState,
 * which is handed on to the points content. User taps leave the class through onPunkt and onUtkast
 * as string ids.
 */
package com.elvador.befaring

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Innholdet i den skrollbare kolonnen i OppdragDetaljSkjerm.
internal class OppdragDetaljSkjermInnhold(
    private val oppdrag: Oppdrag?,
    private val punkter: List<Punkt>,
    private val pliktige: List<Bygningsdel>,
    private val mangler: List<Bygningsdel>,
    private val utkast: List<Utkast>,
    private val godkjente: Int,
    private val onPunkt: (String) -> Unit,
    private val kladder: Set<String>,
    private val leggTilMeny: MutableState<Boolean>,
    private val vm: OppdragDetaljModell,
    private val id: String,
    private val ulagrede: Int,
    private val rod: Color,
    private val onUtkast: (String) -> Unit
) {
    /**
     * The operator lets an instance be called like a composable function, so the caller passes its
     * padding straight in.
     */
    @Composable
    operator fun invoke(p: PaddingValues) {
        // Padding comes before verticalScroll, so the padding stays outside the scrolling area
        // instead of scrolling away with the content.
        Column(
            Modifier
                .fillMaxSize()
                .padding(p)
                .verticalScroll(rememberScrollState())
        ) {
            // The card section is skipped for a null oppdrag; the smart cast inside works because
            // oppdrag is a private val.
            if (oppdrag != null) {
                Seksjon {
                    OppdragKort(oppdrag)
                }
            }
            Seksjon(stringResource(R.string.befaring_antall, punkter.size)) {
                OppdragDetaljPunkterInnhold(punkter, onPunkt, kladder, leggTilMeny, vm, id)
            }
            // The completed count is required minus missing; for example, 10 pliktige with 3
            // mangler shows 7 of 10.
            val utfortLinje = stringResource(R.string.sjekkliste, pliktige.size - mangler.size, pliktige.size)
            // The footer text is only looked up when something is missing, otherwise null is
            // passed to Seksjon.
            val teksterMangler = if (mangler.isEmpty()) null else stringResource(R.string.sjekkliste_bunntekst)
            Seksjon(utfortLinje, teksterMangler) {
                SjekklisteMangler(mangler, vm, id, onPunkt)
            }
            // This section has no header but always a footer, and it is shown even when there are
            // no drafts.
            Seksjon(null, stringResource(R.string.utkast_bunntekst)) {
                UtkastHandlinger(oppdrag, vm, id, punkter, ulagrede, utkast)
            }
            if (utkast.isNotEmpty()) {
                // The header uses the godkjente count passed in rather than counting utkast; for
                // example, 2 approved of 5 drafts. Any oppdragsvarsler are listed first in rod,
                // and a null oppdrag gives no warnings.
                Seksjon(stringResource(R.string.utkast_antall, godkjente, utkast.size)) {
                    (oppdrag?.oppdragsvarsler ?: emptyList()).forEach { varsel ->
                        IkonTekst(R.drawable.ic_feil, varsel.melding, rod)
                    }
                    // Clickable comes before padding, so the vertical padding is part of the tap
                    // target; each tap reports only the draft id.
                    utkast.forEach { u ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onUtkast(u.id) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // godkjent is checked before blokkert, so a draft flagged as both
                            // shows as approved.
                            val ikon = when {
                                u.godkjent -> R.drawable.ic_ok
                                u.blokkert -> R.drawable.ic_feil
                                else -> R.drawable.ic_sirkel
                            }
                            // Uses the same precedence as the icon, so colour and icon always
                            // agree.
                            val farge = when {
                                u.godkjent -> gronn()
                                u.blokkert -> rod
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            // Also uses that precedence, giving screen readers the status that the
                            // icon shows.
                            val beskrivelse = stringResource(
                                when {
                                    u.godkjent -> R.string.godkjent
                                    u.blokkert -> R.string.maa_rettes
                                    else -> R.string.utkast_ikke_godkjent
                                }
                            )
                            Icon(
                                painterResource(ikon),
                                beskrivelse,
                                modifier = Modifier.size(20.dp),
                                tint = farge
                            )
                            Spacer(Modifier.width(8.dp))
                            // weight(1f) lets the path take the remaining width and pushes the
                            // badges to the right end.
                            Text(
                                u.sti,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Utkast laget av AI får et eget merke
                            if (u.kilde == "ai") {
                                // Read here because stringResource is composable and cannot be
                                // called inside the semantics block.
                                val aiBeskrivelse = stringResource(R.string.ai_beskrivelse)
                                Text(
                                    stringResource(R.string.ai_merke),
                                    modifier = Modifier
                                        .semantics { contentDescription = aiBeskrivelse }
                                        .background(Color(0xFF9C27B0).copy(alpha = 0.15f), RoundedCornerShape(50))
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Spacer(Modifier.width(6.dp))
                            }
                            // Placed last, so it always ends the row after the optional AI badge.
                            TgMerke(u.felt.tg)
                        }
                        // Drawn after every row, including the last one.
                        HorizontalDivider()
                    }
                }
            }
            // Leaves empty space below the final section at the end of the scroll.
            Spacer(Modifier.size(24.dp))
        }
    }
}
