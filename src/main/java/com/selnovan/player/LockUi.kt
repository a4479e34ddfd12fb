/*
 * Carries the kids lock overlay's reason, profile name and formatted quiet-hours end, null when
 * unset.
 */
package com.selnovan.player

import com.selnovan.engine.LockReason

data class LockUi(val reason: LockReason, val profileName: String, val quietUntil: String?)
