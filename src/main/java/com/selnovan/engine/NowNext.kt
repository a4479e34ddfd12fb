package com.selnovan.engine

data class NowNext(val now: EpgProgram?, val next: EpgProgram?)
