package com.elvador.befaring

/** Ekstra felt for en byggdel: nøkkel, etikett (strengressurs) og slag. */
data class Saerfelt(val nokkel: String, val etikett: Int, val slag: Slag)
