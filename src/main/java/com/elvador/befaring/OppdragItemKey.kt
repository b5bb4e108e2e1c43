/*
 * Looks up the key of the item at an index in items.
 */
package com.elvador.befaring

class OppdragItemKey(
    private val key: (Oppdrag) -> Any?,
    private val items: List<Oppdrag>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
