package com.selnovan.player.ui

/**
 * Null key mapper for folder browser LazyVerticalGrid.
 */
internal object FolderBrowserGridNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no key is ever supplied.
     */
    override fun invoke(item: Any?): Any? = null
}
