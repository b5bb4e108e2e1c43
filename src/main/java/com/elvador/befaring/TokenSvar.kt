/*
 * Maps access_token and refresh_token keys, both required since they lack defaults; user may be
 * absent.
 */
package com.elvador.befaring

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenSvar(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    val user: TokenBruker? = null,
)
