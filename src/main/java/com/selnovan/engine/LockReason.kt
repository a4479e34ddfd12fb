package com.selnovan.engine

/** Why access is locked. */
enum class LockReason { DAILY_LIMIT, QUIET_HOURS }
