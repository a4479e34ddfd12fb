/*
 * Suspends and returns whatever ArchiveOrg.list gives for the section.
 */
package com.selnovan.player.ui

import com.selnovan.engine.ArchiveOrg
import com.selnovan.engine.ArchiveSection

suspend fun loadItems(section: ArchiveSection) = ArchiveOrg.list(section)
