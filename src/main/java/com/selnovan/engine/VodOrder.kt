package com.selnovan.engine

import java.util.Calendar

/**
 * Newest-first ordering for the movie catalog: by release year, then date added,
 * then rating, then title. Duplicates with the same title and year are dropped.
 */
object VodOrder {
    // Years outside 1888..thisYear+1 are treated as unknown (0).
    private fun yearOrZero(thisYear: Int, i: VodItem): Int {
        val y = i.year
        // Unknown years become 0, so they sort after every valid year.
        return if (y == null || y !in 1888..(thisYear + 1)) 0 else y
    }

    fun newestFirst(items: List<VodItem>, thisYear: Int = Calendar.getInstance().get(Calendar.YEAR)): List<VodItem> {
        val sorted = items.sortedWith(
            compareByDescending<VodItem> { yearOrZero(thisYear, it) }
                .thenByDescending { it.addedSec ?: 0L }
                .thenByDescending { it.rating ?: 0.0 }
                .thenBy { it.title.lowercase() },
        )
        val seen = mutableSetOf<String>()
        val out = ArrayList<VodItem>()
        for (item in sorted) {
            // Only the first of each title-and-year group survives, which the sort makes the
            // latest added, then best rated; all unknown years share 0, so those merge by title
            // alone.
            val key = "${item.title.trim().lowercase()}|${yearOrZero(thisYear, item)}"
            if (seen.add(key)) out.add(item)
        }
        return out
    }
}
