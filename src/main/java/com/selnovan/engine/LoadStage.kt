/*
 * Stages a catalog load reports, listed from downloading through sorting to DONE.
 */
package com.selnovan.engine

enum class LoadStage {
    DOWNLOADING_CATEGORIES,
    DOWNLOADING_CHANNELS,
    READING,
    SORTING,
    DONE,
}
