package com.selnovan.player

import com.selnovan.engine.UpdateManifest
import com.selnovan.engine.UpdateService
import java.io.File
import java.io.IOException

/** Resolves the manifest's APK url and downloads it verified under
 *  `cacheDir/updates/`. Progress feeds [AppController.updateUi];
 *  cancellation rides [AppController.downloadCancelled]. */
suspend fun updateDownloadCall(controller: AppController, manifest: UpdateManifest): File {
    val url = UpdateService.resolveApkUrl(controller.serverUrl, manifest)
        ?: throw IOException("The update must come from a secure (https) address.")
    // A versionName of 2.1 gives updates/Selnovan-2.1.apk.
    val target = File(controller.app.cacheDir, "updates/Selnovan-${manifest.versionName}.apk")
    // Progress is null when total is zero or negative; otherwise done/total clamped to 0..1, e.g.
    // 3 of 4 MB gives 0.75.
    return UpdateService.download(
        url, target, manifest.sha256, manifest.sizeBytes,
        { done: Long, total: Long ->
            controller.updateUi = AppController.UpdateUi.Downloading(
                manifest,
                if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else null,
            )
        },
        { controller.downloadCancelled },
    )
}
