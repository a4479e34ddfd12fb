package com.selnovan.player.ui

/**
 * Which kids-mode lock is being picked. NONE = none.
 */
private enum class KidsPick { NONE, PRESET, LIMIT, BEDTIME }
