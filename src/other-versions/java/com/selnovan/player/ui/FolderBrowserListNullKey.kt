package com.selnovan.player.ui

/**
 * Null key mapper for folder browser LazyColumn.
 */
internal object FolderBrowserListNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no key is ever supplied.
     */
    override fun invoke(item: Any?): Any? = null
}
