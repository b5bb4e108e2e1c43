/*
 * Serializable holder whose email falls back to null when the key is absent.
 */
package com.elvador.befaring

import kotlinx.serialization.Serializable

@Serializable
data class TokenBruker(val email: String? = null)
