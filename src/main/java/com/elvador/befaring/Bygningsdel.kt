package com.elvador.befaring

import androidx.annotation.StringRes

/**
 * En bygningsdel. Navnet er en strengressurs.
 */
data class Bygningsdel(
    val id: String,
    @StringRes val navn: Int,
    val ingenTg: Boolean = false,
    val pliktig: Boolean = false,
)
