package com.selnovan.engine

/** The registry's answer to an invite code. */
sealed interface RegisterResult {
    data object Ok : RegisterResult
    data class Refused(val message: String) : RegisterResult
}
