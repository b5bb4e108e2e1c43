/*
 * Starts the Compose UI and picks one top-level screen from two global flags: Oppsett.erSattOpp is
 * checked first, then Api.innlogget chooses between Innlogging and Navigasjon. Navigasjon maps
 * string routes to screens, starting at "oppdrag". The list, detail, point and draft screens reach
 * each other by building routes that carry an id. Every back callback pops the back stack.
 */
package com.elvador.befaring

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Appen tegner bak systemlinjene (edge-to-edge).
        setContent { MaterialTheme { Rot() } }
    }
}

@Composable
fun Rot() {
    // The branches are tried in order, so a build that is not set up never shows Innlogging,
    // whatever the login flag says.
    when {
        !Oppsett.erSattOpp -> IkkeSattOpp()
        !Api.innlogget -> Innlogging()
        else -> Navigasjon()
    }
}

@Composable
fun IkkeSattOpp() {
    // The Scaffold padding goes before the fixed 24 dp margin, so the text stays clear of the
    // system bars under edge-to-edge.
    Scaffold { utfylling ->
        Column(
            modifier = Modifier.padding(utfylling).padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Appen er ikke koblet til riktig Eksempelweb-instans.", style = MaterialTheme.typography.titleMedium)
            Text("Bygg på nytt med instans-nøkkel: ./scripts/bygg-app.sh <nokkel>")
        }
    }
}

@Composable
fun Navigasjon() {
    val nav = rememberNavController()
    // Each {id} pattern matches one path segment, so an id containing '/' would not reach its
    // screen.
    NavHost(navController = nav, startDestination = "oppdrag") {
        composable("oppdrag") {
            // The first lambda opens the detail route for a chosen id, and the second opens the
            // creation route.
            OppdragListeSkjerm(
                { id -> nav.navigate("oppdrag/$id") },
                { nav.navigate("nytt") }
            )
        }
        composable("nytt") { NyttOppdragSkjerm { nav.popBackStack() } }
        // A missing argument becomes an empty string rather than null.
        composable("oppdrag/{id}") { innslag ->
            val id = innslag.arguments?.getString("id") ?: ""
            // The callbacks are, in order: go back, open a point by id, open a draft by id.
            OppdragDetaljSkjerm(
                id,
                { nav.popBackStack() },
                { punktId -> nav.navigate("punkt/$punktId") },
                { utkastId -> nav.navigate("utkast/$utkastId") }
            )
        }
        composable("punkt/{id}") { innslag ->
            PunktSkjerm(innslag.arguments?.getString("id") ?: "") { nav.popBackStack() }
        }
        composable("utkast/{id}") { innslag ->
            UtkastSkjerm(innslag.arguments?.getString("id") ?: "") { nav.popBackStack() }
        }
    }
}
