package com.selnovan.player.ui

// Default content type for category chips: none.
object VodCategoryNoKey : (Any) -> Any? {
    /**
     * Ignores its argument and always returns null, so no chip has a content type.
     */
    override fun invoke(unused: Any): Any? = null
}
