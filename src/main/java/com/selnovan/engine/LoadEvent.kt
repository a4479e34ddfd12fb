/*
 * Progress of a catalog load at one LoadStage; total defaults to -1.
 */
package com.selnovan.engine

data class LoadEvent(val stage: LoadStage, val done: Long = 0, val total: Long = -1)
