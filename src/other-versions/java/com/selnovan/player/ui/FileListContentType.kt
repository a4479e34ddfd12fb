/*
 * Turns a lazy-list index into its ArchiveFile and returns the wrapped content-type function's
 * result for that file.
 */
package com.selnovan.player.ui

import com.selnovan.engine.ArchiveFile

class FileListContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<ArchiveFile>
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = contentType(items[(p1 as Number).toInt()])
}
