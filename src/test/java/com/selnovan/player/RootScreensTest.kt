/*
 * Tests of what comes before Main: the invite gate while the maker's server runs, the first-run
 * welcome, a profile's PIN with its lockout, and a kids profile added behind a parent's PIN and
 * locked once its daily time is used. adult() sets welcomed and adds a profile with a PIN, for use
 * inside behindGate.
 */
package com.selnovan.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.selnovan.engine.KidsPolicy
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MakerServer
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class RootScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun AppController.adult(name: String, pin: String) {
        updateConfig { it.copy(welcomed = true) }
        // addProfile returns the new profile, whose id editProfile then uses to set the PIN.
        addProfile(name).also { p -> editProfile(p.id) { it.withPin(pin) } }
    }

    @Test fun startStopsAtTheInviteGateAndTheCodeIsRefused() {
        MakerServer.start()
        // Two seconds on the compose clock let the start reach the gate.
        rule.mainClock.advanceTimeBy(2_000)
        rule.text("Enter the invite code").assertExists()
        rule.type("abcd-1234")
        rule.text("Continue").performClick()
        // waitUntil runs on real time, which the server's answer needs.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("That invite code is not valid", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun firstRunWelcomesAndSkipEntersMain() {
        val ctrl = rule.behindGate()
        rule.text("Welcome", exact = true).assertExists()
        rule.text("Skip").performClick()
        rule.waitForIdle()
        assertEquals(Screen.Main, ctrl.screen)
        rule.text("HOME").assertExists()
    }

    @Test fun aProfilePinIsAskedAndLocksAfterWrongTries() {
        val ctrl = rule.behindGate { adult("Ann", "1234") }
        rule.text("A", exact = true).performClick()
        rule.text("Enter the PIN for Ann").assertExists()
        rule.pin("9999")
        rule.text("Wrong PIN").assertExists()
        // A second wrong try locks the picker for 30 seconds.
        rule.pin("99999999")
        rule.text("Wait 30 seconds").assertExists()
        rule.pin("1234")
        // Even the right PIN leaves the app on the picker while the lock lasts.
        assertEquals(Screen.ProfilePicker, ctrl.screen)
    }

    @Test fun aKidsProfileIsAddedBehindTheParentGateAndLocksWhenItsTimeIsUsed() {
        val ctrl = rule.behindGate { adult("Mom", "1234") }
        rule.text("+", exact = true).performClick()
        rule.text("Kids", exact = true).performClick()
        // Adding a kids profile first asks for a parent's PIN.
        rule.text("A parent's PIN is needed").assertExists()
        rule.pin("1234")
        rule.type("Tom")
        rule.text("Daily watch time").performScrollTo().performClick()
        rule.text("30 min a day").performClick()
        rule.text("Save").performScrollTo().performClick()
        val tom = ctrl.config.profiles.single { it.name == "Tom" }
        assertEquals(30, tom.dailyLimitMin)
        rule.runOnUiThread {
            // Adds 30 * 60 = 1800 seconds of use today, the whole 30-minute limit.
            ctrl.editProfile(tom.id) { KidsPolicy.addUsage(it, 30 * 60, System.currentTimeMillis(), ZoneId.systemDefault()) }
        }
        rule.text("T", exact = true).performClick()
        // Opening Tom with the limit used up shows this instead of Main.
        rule.text("That's all for today").assertExists()
    }
}
