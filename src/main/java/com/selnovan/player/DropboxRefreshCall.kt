package com.selnovan.player

import com.selnovan.engine.Dropbox

/** Exchanges the Dropbox authorization code for a refresh token. */
suspend fun dropboxRefreshCall(code: String, verifier: String): String =
    Dropbox("YOUR_DROPBOX_APP_KEY").exchangeCode(code, verifier)
