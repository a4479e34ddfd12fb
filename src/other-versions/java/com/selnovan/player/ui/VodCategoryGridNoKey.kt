package com.selnovan.player.ui

// Default content type for grid cells: none.
object VodCategoryGridNoKey : (Any) -> Any? {
    /**
     * Ignores its argument and always returns null, so no grid cell has a content type.
     */
    override fun invoke(unused: Any): Any? = null
}
