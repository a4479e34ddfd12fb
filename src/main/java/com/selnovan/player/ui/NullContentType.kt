package com.selnovan.player.ui

/** LazyList demande un content-type ; null pour tous les éléments. */
internal object NullContentType : (Any?) -> Any? { override fun invoke(item: Any?) = null }
