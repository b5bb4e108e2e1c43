package com.elvador.befaring

import kotlinx.serialization.Serializable

// Ett foretak med navn og tilhørende konfigurasjon (`konfig`).
@Serializable
data class Foretak(
    val id: String,
    val navn: String = "",
    val konfig: Konfig = Konfig()
)
