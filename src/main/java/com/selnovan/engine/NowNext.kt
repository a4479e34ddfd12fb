package com.selnovan.engine

data class NowNext(val now: EpgProgram?, val next: EpgProgram?)

/** The guide's name for a programme. */
typealias EpgProgram = GuideProgram
