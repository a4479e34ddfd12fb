/*
 * Keeps the search items whose "providerId:categoryId" pair is in wanted; items without a category
 * id never match.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodItem
import com.selnovan.player.AppController

internal fun wantedVodItems(state: AppController.VodIndexState.Ready, wanted: Set<String>): List<VodItem> =
    state.search.items.filter { item ->
        item.categoryId != null && "${item.providerId}:${item.categoryId}" in wanted
    }
