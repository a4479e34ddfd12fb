package com.selnovan.player

import com.selnovan.engine.DeviceLogin
import com.selnovan.engine.GoogleDrive

/** Begins the device sign-in with Drive. */
suspend fun cloudLoginCall(drive: GoogleDrive): DeviceLogin = drive.startLogin()
