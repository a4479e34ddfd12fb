/*
 * Suspends and returns whatever ArchiveOrg.search gives for the query.
 */
package com.selnovan.player.ui

import com.selnovan.engine.ArchiveOrg

suspend fun searchItems(query: String) = ArchiveOrg.search(query)
