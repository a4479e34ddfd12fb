package com.selnovan.player.ui

// Default content type for group rows: none.
object VodGroupNoKey : (Any) -> Any? {
    /**
     * Ignores its argument and always returns null, so no group row has a content type.
     */
    override fun invoke(unused: Any): Any? = null
}
