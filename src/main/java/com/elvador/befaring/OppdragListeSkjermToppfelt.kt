/*
 * Draws the top bar actions for the oppdrag list. A plus button calls onNytt. A settings button
 * opens a dropdown whose open state is the shared meny flag. The menu shows the user name, reloads
 * through vm.last and logs out through Api.loggUt. Each action item sets meny to false before
 * doing its work.
 */
package com.elvador.befaring

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

internal class OppdragListeSkjermToppfelt(
    private val onNytt: () -> Unit,
    private val meny: MutableState<Boolean>,
    private val vm: OppdragListeModell,
) {
    @Composable
    fun invoke(toppfelt: RowScope) {
        IconButton(onClick = onNytt) {
            Icon(Icons.Default.Add, contentDescription = "Nytt oppdrag")
        }

        // The Box anchors the dropdown to the settings button's position.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { meny.value = true }) {
                Icon(Icons.Default.Settings, contentDescription = "Innstillinger")
            }
            // Dismissing the menu, for example by tapping outside it, resets meny so that the next
            // click opens it again.
            DropdownMenu(
                expanded = meny.value,
                onDismissRequest = { meny.value = false },
            ) {
                // Kun informasjon, ikke valgbar
                DropdownMenuItem(
                    text = { Text(Api.brukernavn ?: "Bruker") },
                    onClick = {},
                    enabled = false,
                )
                // Closes the menu first, then asks the model to reload its data.
                DropdownMenuItem(
                    text = { Text("Last på nytt") },
                    onClick = {
                        meny.value = false
                        vm.last()
                    },
                )
                // Closes the menu before logging out.
                DropdownMenuItem(
                    text = { Text("Logg ut") },
                    onClick = {
                        meny.value = false
                        Api.loggUt()
                    },
                )
            }
        }
    }
}
