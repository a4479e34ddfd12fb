package com.selnovan.engine

/**
 * Poll state of the device-pairing login flow.
 */
sealed interface LoginPoll {
    data object Pending : LoginPoll

    data object SlowDown : LoginPoll

    /**
     * The only state that carries data: the refresh token.
     */
    data class Done(
        val refreshToken: String,
    ) : LoginPoll

    data object Expired : LoginPoll

    data object Denied : LoginPoll
}
