package com.elvador.befaring

import kotlinx.serialization.Serializable

// Et intervall: `id` identifiserer det, `etikett` er teksten som vises.
@Serializable
data class Intervall(
    val id: String,
    val etikett: String = ""
)
