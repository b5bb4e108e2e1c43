/*
 * Turns a per-item contentType function into a lookup by list index.
 */
package com.elvador.befaring

class OppdragItemContentType(
    private val contentType: (Oppdrag) -> Any?,
    private val items: List<Oppdrag>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
