/*
 * Turns key events into grid jumps. invoke unwraps the event, and handleKey moves the shared
 * scroll back or forward by a fixed step or calls jumpNow. It returns whether the key led to a
 * jump.
 */
package com.selnovan.player.ui

import android.view.KeyEvent
import unnamed.g71
import unnamed.h41
import unnamed.hp1
import unnamed.k21
import unnamed.lp1
import unnamed.m11
import unnamed.oi0
import unnamed.q70
import unnamed.q83
import unnamed.sb2

/** Guide key handler: pages the grid back or forward, or jumps to the current time. */
internal class GuideKeyHandler(
    val scroll: q83,
    val searchOpen: sb2,
    val density: oi0,
    val scope: q70,
    val focusOnCell: sb2,
    val focusRow: sb2,
    val cellRequesters: HashMap<String, m11>,
    val startSec: Long,
) : h41 {
    override fun invoke(event: Any?): Any? = handleKey((event as lp1).a)

    fun handleKey(e: KeyEvent): Boolean {
        // While searchOpen reads true, every key returns false before any jump.
        if (GuideScreenKt.`GuideContent$lambda$14`(searchOpen)) return false
        // Only events for which J gives 2 go on.
        if (g71.J(e) != 2) return false
        val key = k21.b(e.keyCode)
        when {
            // The target is the current scroll value minus 180 passed through px; e.g. 1000 with
            // px giving 360 yields 640.
            hp1.a(key, hp1.d0) ->
                GuideScreenKt.`GuideContent$jump`(scope, scroll, focusOnCell, focusRow, cellRequesters, scroll.a.g() - GuideScreenKt.`GuideContent$px`(density, 180.0f), true)
            // This is the same step forward, so 1000 gives 1360.
            hp1.a(key, hp1.e0) ->
                GuideScreenKt.`GuideContent$jump`(scope, scroll, focusOnCell, focusRow, cellRequesters, GuideScreenKt.`GuideContent$px`(density, 180.0f) + scroll.a.g(), true)
            hp1.a(key, hp1.c0) ->
                GuideScreenKt.`GuideContent$jumpNow`(startSec, density, scope, scroll, focusOnCell, focusRow, cellRequesters, true)
            else -> return false
        }
        // This is reached only after one of the three jumps.
        return true
    }
}
