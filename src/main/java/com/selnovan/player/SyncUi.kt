package com.selnovan.player

import com.selnovan.engine.LoadStage

data class SyncUi(
    val providerName: String,
    /** What's running right now, or `null` before anything has started. */
    val stage: LoadStage? = null,
    /** Progress count: bytes while [stage] is [LoadStage.DOWNLOADING_CHANNELS], channels while it is [LoadStage.SORTING]. */
    val done: Long = 0,
    /** Total for [done], or `-1` when unknown. */
    val total: Long = -1,
    val finished: Boolean = false,
    /** Plain result line once finished. */
    val summary: String? = null,
    val error: String? = null,
    /** Extra note about the account, if any. */
    val accountNote: String? = null,
) {
    /** 0f-1f, or null when indeterminate: a channel download with an unknown total. */
    val fraction: Float? get() = when (stage) {
        // Stages share one bar: categories 2%, channel download 4–70%, reading 74%, sorting
        // 78–100%. For example, 50 of 200 bytes downloaded gives 0.04 + 0.25 × 0.66 = 0.205.
        null -> 0f
        LoadStage.DOWNLOADING_CATEGORIES -> 0.02f
        LoadStage.DOWNLOADING_CHANNELS ->
            if (total > 0) 0.04f + (done.toFloat() / total).coerceIn(0f, 1f) * 0.66f else null
        LoadStage.READING -> 0.74f
        LoadStage.SORTING ->
            if (total > 0) 0.78f + (done.toFloat() / total).coerceIn(0f, 1f) * 0.22f else 0.80f
        LoadStage.DONE -> 1f
    }

    /** Human text for the current moment. */
    val statusText: String get() = when {
        // An error outranks finished, so a failed run never shows its summary.
        error != null -> error!!
        finished -> summary ?: "Ready"
        stage == null -> "Getting ready..."
        stage == LoadStage.DOWNLOADING_CATEGORIES -> "Getting the category list..."
        // Nothing received yet: the provider is still building the list.
        stage == LoadStage.DOWNLOADING_CHANNELS && done <= 0 ->
            "Your provider is preparing the channel list  -  this can take 10 to 20 seconds"
        stage == LoadStage.DOWNLOADING_CHANNELS && total > 0 ->
            "Downloading the channel list  -  ${mb(done)} of ${mb(total)}"
        stage == LoadStage.DOWNLOADING_CHANNELS -> "Downloading the channel list  -  ${mb(done)}"
        stage == LoadStage.READING -> "Reading the channel list..."
        stage == LoadStage.SORTING ->
            String.format("Sorting by country, quality and type  -  %,d of %,d channels", done, total)
        else -> summary ?: "Ready"
    }

    /** State of checklist [step]: 0 done, 1 in progress, 2 not reached yet. */
    fun stepState(step: Int): Int {
        // Maps the stage to a checklist index: 1 covers both downloads, 2 covers reading and
        // sorting, and DONE (3) marks steps 0–2 done.
        val active = when (stage) {
            null -> 0
            LoadStage.DOWNLOADING_CATEGORIES, LoadStage.DOWNLOADING_CHANNELS -> 1
            LoadStage.READING, LoadStage.SORTING -> 2
            LoadStage.DONE -> 3
        }
        return when {
            // When finished, every step shows as done, whatever the stage.
            finished -> 0
            step < active -> 0
            step == active -> 1
            else -> 2
        }
    }

    /**
     * Decimal units: 1_500_000 gives "1.5 MB", and 999_999 gives "999 KB" because integer division
     * truncates.
     */
    private fun mb(bytes: Long): String =
        if (bytes >= 1_000_000) String.format("%.1f MB", bytes / 1_000_000.0)
        else "${bytes / 1_000} KB"
}
