/*
 * Passes the busy flag and found-host list straight to smbFinderPanelRun for the SMB scan.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.FoundHost

/** Runs the SMB finder scan. */
suspend fun scanSmb(
    busy: MutableState<Boolean>,
    hosts: MutableState<List<FoundHost>>,
) {
    smbFinderPanelRun(busy, hosts)
}
