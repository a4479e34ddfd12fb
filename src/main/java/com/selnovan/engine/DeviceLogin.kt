package com.selnovan.engine

/**
 * A device sign-in **in progress**.
 *
 * [userCode] is what the person is shown; [verificationUrl] is where they enter it.
 * [intervalSec] is the polling interval and [expiresAtMs] the moment this code
 * lapses if it isn't entered.
 */
data class DeviceLogin(
    val userCode: String,
    val verificationUrl: String,
    val deviceCode: String,
    val intervalSec: Int,
    val expiresAtMs: Long,
)
