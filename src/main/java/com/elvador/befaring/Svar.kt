/*
 * Pairs an Int kode with raw bytes; equality compares identity, not content.
 */
package com.elvador.befaring

class Svar(val kode: Int, val data: ByteArray)
