package com.selnovan.engine

/** Whether a load may reuse cached data that is still fresh, or must fetch again. */
enum class RefreshPolicy { IF_STALE, FORCE }
