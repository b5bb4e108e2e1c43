package com.elvador.befaring

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the first composed frame already draws behind the system bars.
        enableEdgeToEdge()
        // Appen tegner bak systemlinjene (edge-to-edge).
        setContent { Appx.Render("/") { Hjem() } }
    }
}
