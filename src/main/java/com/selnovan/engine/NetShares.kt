package com.selnovan.engine

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets

/**
 * The base64 of "user:pass", as used in an HTTP Basic auth header.
 */
@OptIn(ExperimentalEncodingApi::class)
fun basicValue(user: String, pass: String): String =
    Base64.Default.encode("$user:$pass".toByteArray(Charsets.UTF_8))
