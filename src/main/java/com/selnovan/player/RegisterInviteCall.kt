package com.selnovan.player

import android.os.Build
import com.selnovan.engine.RegisterResult
import com.selnovan.engine.Registry

/** Runs the registry's [com.selnovan.engine.Registry.register] call. */
suspend fun registerInviteCall(controller: AppController, code: String): RegisterResult =
    Registry.register(
        controller.serverUrl, code, controller.config.installId,
        controller.installedVersionName, controller.installedVersionCode,
        Build.MODEL, Build.VERSION.SDK_INT,
    )
