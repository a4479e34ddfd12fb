package com.selnovan.player

import com.selnovan.engine.SortedCatalog

/* ======================= UI state ============================== */

/** The whole catalog load is one state, so the UI can never show spinner + error at once. */
sealed interface CatalogState {
    /**
     * syncNow resets to Idle when providers were added, before calling ensureCatalog.
     */
    data object Idle : CatalogState
    data class Loading(val text: String) : CatalogState
    data class Error(val message: String) : CatalogState
    data class Ready(val catalog: SortedCatalog, val label: String, val loadedAtMs: Long) : CatalogState
}
