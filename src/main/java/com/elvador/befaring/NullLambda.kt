/*
 * Function object that ignores its argument and always returns null.
 */
package com.elvador.befaring

object NullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
