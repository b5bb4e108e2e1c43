/*
 * Closed set of five variants; only Valg and Tall carry data.
 */
package com.elvador.befaring

sealed class Slag {
    data class Valg(val valg: List<String>) : Slag()
    object JaNei : Slag()
    data class Tall(val enhet: Int) : Slag()
    object Tekst : Slag()
    object Aar : Slag()
}
