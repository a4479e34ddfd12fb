/*
 * Saves VodItem lists as tab-separated text, one item per line, and loads them back. write emits
 * ten fields with nulls as empty text; read splits each line, turns empty or unparseable optional
 * fields into null, and takes providerId and kind from its caller, not the file.
 */
package com.selnovan.engine

import java.io.File

/**
 * Disk format:
 *   TAB-separated: id, title, year, lang, posterUrl, rating, addedSec, categoryId, ext, isAdult(0/1)
 *   Empty optional field = null.
 */
object VodIndexFile {

    private const val SEP = '\t'

    /**
     * Null becomes an empty field, and tabs and line breaks become spaces, so a title or poster
     * URL cannot add fields or lines.
     */
    private fun clean(s: String?): String = (s ?: "")
        .replace(SEP, ' ')
        .replace('\n', ' ')
        .replace('\r', ' ')

    fun write(items: List<VodItem>, file: File) {
        file.parentFile?.mkdirs()
        // Every line goes to a .tmp sibling first; the old file is deleted and replaced only after
        // the writer has closed.
        val tmp = File(file.path + ".tmp")
        tmp.bufferedWriter().use { w ->
            for (item in items) {
                w.write(listOf(
                    item.id,
                    clean(item.title),
                    item.year?.toString().orEmpty(),
                    item.lang.orEmpty(),
                    clean(item.posterUrl),
                    item.rating?.toString().orEmpty(),
                    item.addedSec?.toString().orEmpty(),
                    item.categoryId.orEmpty(),
                    item.ext,
                    if (item.isAdult) "1" else "0",
                ).joinToString("\t"))
                w.write("\n")
            }
        }
        if (file.exists()) file.delete()
        tmp.renameTo(file)
    }

    fun read(providerId: String, kind: VodKind, file: File): List<VodItem> {
        val out = ArrayList<VodItem>()
        file.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                val p = line.split('\t')
                // Kotlin's split keeps trailing empty fields, so a complete line gives exactly ten
                // parts; shorter lines are skipped and extra parts are ignored.
                if (p.size < 10) return@forEach
                // rawName reuses the stored title, plot and genre stay null, and only "1" reads as
                // adult.
                out.add(VodItem(
                    providerId = providerId,
                    id = p[0],
                    kind = kind,
                    rawName = p[1],
                    title = p[1],
                    year = p[2].toIntOrNull(),
                    lang = p[3].ifEmpty { null },
                    posterUrl = p[4].ifEmpty { null },
                    rating = p[5].toDoubleOrNull(),
                    addedSec = p[6].toLongOrNull(),
                    categoryId = p[7].ifEmpty { null },
                    ext = p[8],
                    isAdult = p[9] == "1",
                ))
            }
        }
        return out
    }
}
