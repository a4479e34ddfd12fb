/*
 * Declares a serializable holder for user and server info, both optional.
 */
package com.selnovan.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
private class XAuth(
    @SerialName("user_info") val userInfo: XUserInfo? = null,
    @SerialName("server_info") val serverInfo: XServerInfo? = null,
)
