/*
 * Turns a lazy-list index into its ArchiveFile and returns the wrapped key function's key.
 */
package com.selnovan.player.ui

import com.selnovan.engine.ArchiveFile

class FileListKey(
    private val key: Function1<Any?, Any>,
    private val items: List<ArchiveFile>
) : Function1<Any?, Any> {
    override fun invoke(p1: Any?): Any = key(items[(p1 as Number).toInt()])
}
