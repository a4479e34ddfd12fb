package com.selnovan.player

import com.selnovan.engine.SortedChannel

/** The same key as [SortedChannel.key], for callers that pass the channel. */
fun key(ch: SortedChannel): String = ch.key()
