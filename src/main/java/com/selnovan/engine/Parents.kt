package com.selnovan.engine

/**
 * The parent-profile rules: who can verify guarded actions and how a code is
 * checked against them. A kids profile is never a parent.
 */
object Parents {
    fun parentProfiles(all: List<Profile>) = all.filter { !it.isKids && it.hasPin }

    fun canVerify(all: List<Profile>) = parentProfiles(all).isNotEmpty()

    /** True only when some parent profile has this PIN set and it matches. */
    fun verify(all: List<Profile>, pin: String): Boolean =
        parentProfiles(all).takeIf { it.isNotEmpty() }?.any { it.checkPin(pin) } ?: false
}
