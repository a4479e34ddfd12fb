/*
 * Suspends and returns whatever ArchiveOrg.files gives for the item.
 */
package com.selnovan.player.ui

import com.selnovan.engine.ArchiveItem
import com.selnovan.engine.ArchiveOrg

suspend fun loadFiles(item: ArchiveItem) = ArchiveOrg.files(item)
