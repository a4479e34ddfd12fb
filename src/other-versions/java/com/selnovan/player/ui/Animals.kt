/*
 * Holds a fixed table of twenty animal name and emoji pairs, a lookup from a profile's avatar to
 * its emoji, and AnimalDot, which draws one emoji in a 40.0f box that is clipped, tinted and
 * bordered. AnimalDot folds its inputs into a dirty bitmask and runs its body only when
 * composerImpl.S accepts that mask; otherwise it calls V. It keeps one remembered boolean holder
 * that the focus callback writes and the border logic reads. After each pass it registers a lambda
 * that calls AnimalDot again with the same arguments.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Profile

import unnamed.b31
import unnamed.f31
import unnamed.f41
import unnamed.h41
import unnamed.hz
import unnamed.iq
import unnamed.j43
import unnamed.j51
import unnamed.k21
import unnamed.kl2
import unnamed.l71
import unnamed.n32
import unnamed.ol1
import unnamed.oz
import unnamed.p5
import unnamed.q11
import unnamed.q20
import unnamed.q51
import unnamed.q82
import unnamed.r11
import unnamed.rc0
import unnamed.rq
import unnamed.s04
import unnamed.sb2
import unnamed.t20
import unnamed.t82
import unnamed.th3
import unnamed.zr1

/**
 * Order matters: animalEmoji takes the first matching entry, so a repeated name further down is
 * never returned.
 */
val profileAnimals: List<kl2> = hz.X(
    kl2("fox", "🦊"),
    kl2("cat", "🐱"),
    kl2("dog", "🐶"),
    kl2("panda", "🐼"),
    kl2("bear", "🐻"),
    kl2("rabbit", "🐰"),
    kl2("lion", "🦁"),
    kl2("tiger", "🐯"),
    kl2("frog", "🐸"),
    kl2("monkey", "🐵"),
    kl2("penguin", "🐧"),
    kl2("owl", "🦉"),
    kl2("koala", "🐨"),
    kl2("pig", "🐷"),
    kl2("cow", "🐮"),
    kl2("unicorn", "🦄"),
    kl2("elephant", "🐘"),
    kl2("turtle", "🐢"),
    kl2("octopus", "🐙"),
    kl2("whale", "🐳"),
)

fun AnimalDot(
    emoji: String,
    selected: Boolean,
    color: Long,
    modifier: t82?,
    onClick: f41,
    composer: t20?,
    changed: Int,
    default: Int,
) {
    var dirty = changed
    val composerImpl = composer as l71
    composerImpl.b0(-1045197425)
    // Record which parameters changed since the last composition.
    if ((changed and 6) == 0) {
        dirty = (if (composerImpl.f(emoji)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or if (composerImpl.g(selected)) 32 else 16
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or if (composerImpl.e(color)) 256 else 128
    }
    // Bit 8 of default marks the modifier as omitted. It is then given 0xc00 and replaced by q82.b
    // inside the body.
    val modifierDefault = default and 8
    var currentModifier: t82? = modifier
    if (modifierDefault != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or if (composerImpl.f(modifier)) 2048 else 1024
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or if (composerImpl.h(onClick)) 16384 else 8192
    }
    // 0x2493 keeps bit 0 plus the low flag of each parameter. If every parameter gets its "else"
    // value, the mask is 2+16+128+1024+8192 = 9362, so the second argument is false. A defaulted
    // modifier's 0xc00 also leaves only 1024 under the mask.
    if (composerImpl.S(dirty and 1, (dirty and 0x2493) != 9362)) {
        if (modifierDefault != 0) {
            currentModifier = q82.b
        }
        val empty = q20.a
        // When P() yields the q20.a marker, a holder from k21.U(false) is handed to j0. On any
        // other result the earlier object is reused, so the flag survives between passes.
        var rememberedState = composerImpl.P()
        if (rememberedState === empty) {
            rememberedState = k21.U(false)
            composerImpl.j0(rememberedState)
        }
        val isFocused = rememberedState as sb2
        // The modifier must be non-null unless bit 8 of default is set, because it is dereferenced
        // with !!.
        val clickable = currentModifier!!.dpadClick(onClick = onClick)
        var focusCallback = composerImpl.P()
        if (focusCallback === empty) {
            // The callback is stored the same way as the holder, so one lambda instance is kept
            // across passes.
            focusCallback = { alpha: q11 -> handleToggleChange(isFocused, alpha) }
            composerImpl.j0(focusCallback)
        }
        val sized = th3.i(hz.G(n32.a0(clickable, focusCallback as h41), false, 3), 40.0f)
        val shape = j43.a
        val clipped = rc0.q(sized, shape)
        val filled = ol1.h(oz.c(0.35f, color), clipped)
        // Focus draws the widest ring, selection a thinner one.
        val borderWidth = if (isSelected(isFocused)) 3.0f else if (selected) 2.0f else 0.0f
        val borderColor: Long
        val textColor: Long
        if (isSelected(isFocused)) {
            borderColor = oz.c
            textColor = borderColor
        } else {
            textColor = oz.c
            borderColor = oz.c(0.7f, textColor)
        }
        val bordered = iq.k(filled, borderWidth, borderColor, shape)
        val measurePolicy = rq.c(p5.s, false)
        val currentCompositeKeyHash = composerImpl.T.hashCode()
        val currentCompositionLocalMap = composerImpl.l()
        val composed = iq.y(composerImpl, bordered)
        composerImpl.d0()
        if (composerImpl.S) {
            composerImpl.k(zr1.h2)
        } else {
            composerImpl.m0()
        }
        b31.K0(composerImpl, p5.O1, measurePolicy)
        b31.K0(composerImpl, p5.N1, currentCompositionLocalMap)
        b31.K0(composerImpl, p5.P1, currentCompositeKeyHash)
        b31.F0(composerImpl)
        b31.K0(composerImpl, p5.M1, composed)
        // dirty and 0xe passes on only the low bits that hold the emoji's state, joined with the
        // constant flags 0x30d80.
        Text(
            emoji, null, textColor, j51.M(20), null, f31.y, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            null, composerImpl, dirty and 0xe or 0x30d80, 0, 131026
        )
        composerImpl.p(true)
    } else {
        composerImpl.V()
    }
    val scopeUpdateScope = composerImpl.u()
    if (scopeUpdateScope != null) {
        val restartModifier = currentModifier
        // The lambda captures the modifier after any default was applied, but it still passes the
        // original default mask and changed with bit 0 set through q51.g0.
        scopeUpdateScope.d = { restartComposer: t20?, _: Int ->
            AnimalDot(emoji, selected, color, restartModifier, onClick, restartComposer, q51.g0(changed or 1), default)
            s04.a
        }
    }
}

private fun isSelected(state: sb2): Boolean {
    return state.value as Boolean
}

private fun setSelected(selectedVal: sb2, value: Boolean) {
    selectedVal.value = value
}

/**
 * The holder takes the boolean from (alpha as r11).b(), and the callback returns s04.a.
 */
private fun handleToggleChange(selectedVal: sb2, alpha: q11): s04 {
    setSelected(selectedVal, (alpha as r11).b())
    return s04.a
}

fun animalEmoji(
    profile: Profile,
): String? {
    // This returns null when no entry's b matches profile.avatar under ol1.f.
    return profileAnimals.firstOrNull { element -> ol1.f(element.b, profile.avatar) }?.c as String?
}
