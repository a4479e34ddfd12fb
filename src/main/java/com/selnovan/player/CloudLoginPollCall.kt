package com.selnovan.player

import com.selnovan.engine.DeviceLogin
import com.selnovan.engine.GoogleDrive
import com.selnovan.engine.LoginPoll

/** One poll round of the Drive sign-in for [login]. */
suspend fun cloudLoginPollCall(drive: GoogleDrive, login: DeviceLogin): LoginPoll =
    drive.pollLogin(login)
