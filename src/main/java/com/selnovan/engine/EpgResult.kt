package com.selnovan.engine

/** The outcome of a now/next guide lookup for one channel. */
sealed interface EpgResult {
    data class Found(val data: NowNext) : EpgResult
    data object NoData : EpgResult
    data object Disabled : EpgResult
    data object Unsupported : EpgResult
    data class Failed(val message: String) : EpgResult
}
