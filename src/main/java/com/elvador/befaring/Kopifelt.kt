/*
 * Immutable value pairing an integer label with text, compared by value.
 */
package com.elvador.befaring

data class Kopifelt(val etikett: Int, val tekst: String)
