package com.elvador.befaring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Innlogging med e-post og passord. Rot går videre av seg selv når Api.innlogget blir sann. */
@Composable
fun Innlogging() {
    val scope = rememberCoroutineScope()
    var epost by rememberSaveable { mutableStateOf("") }
    var passord by remember { mutableStateOf("") }
    var logger by remember { mutableStateOf(false) }
    var feil by remember { mutableStateOf<String?>(null) }

    Scaffold { kant ->
        Column(
            Modifier.padding(kant).padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.app_tittel), style = MaterialTheme.typography.headlineMedium)
            Tekstfelt(stringResource(R.string.epost), epost, { epost = it.trim() }, keyboardType = KeyboardType.Email, singleLine = true)
            OutlinedTextField(
                value = passord,
                onValueChange = { passord = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.passord)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Button(
                onClick = {
                    logger = true
                    scope.launch {
                        try {
                            Api.loggInn(epost, passord)
                        } catch (e: ApiFeil) {
                            feil = e.message
                        }
                        logger = false
                    }
                },
                enabled = epost.isNotEmpty() && passord.isNotEmpty() && !logger,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.logg_inn)) }
            Text(
                stringResource(R.string.innlogging_bunntekst),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    Feilboks(feil) { feil = null }
}
