package com.selnovan.engine

/**
 * bytes includes warm-up; seconds covers the post-warm-up window if reached.
 */
data class SpeedResult(
    val mbps: Double, // measured download speed in megabits/second
    val latencyMs: Long, // time until the response status arrived
    val bytes: Long, // bytes received during measurement
    val seconds: Double, // measurement duration
)
