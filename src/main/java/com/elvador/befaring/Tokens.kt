/*
 * Plain, non-serializable class holding access, refresh and epost strings, none nullable.
 */
package com.elvador.befaring

class Tokens(val access: String, val refresh: String, val epost: String)
