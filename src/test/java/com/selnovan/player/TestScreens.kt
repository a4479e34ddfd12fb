package com.selnovan.player

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.selnovan.player.ui.SelnovanRoot
import org.robolectric.Shadows.shadowOf

/** The rule of `createAndroidComposeRule<MainActivity>()`. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun AppRule.text(t: String, exact: Boolean = false) = onNodeWithText(t, substring = !exact)

/** Types into the text field on screen ([field]: which one, top first): OK opens it for typing, as on the remote. */
@OptIn(ExperimentalTestApi::class)
fun AppRule.type(s: String, field: Int = 0) = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[field]
    .performClick().performKeyInput { pressKey(Key.DirectionCenter) }.performTextInput(s)

/** Presses the digits on the PIN pad. */
fun AppRule.pin(digits: String) = digits.forEach { text(it.toString(), exact = true).performClick() }

/** A controller without the maker's server (blank address), set up, past the splash, shown in the activity. */
fun AppRule.behindGate(setup: AppController.() -> Unit = {}): AppController {
    val ctrl = AppController(activity.application as SelnovanApp, "")
    runOnUiThread { ctrl.setup(); ctrl.finishSplash() }
    runOnUiThread { activity.setContent { SelnovanRoot(ctrl) } }
    return ctrl
}

/** Runs the main looper until [value] gives non-null (30 s at most). */
fun <T> waitFor(value: () -> T?): T {
    val end = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); value()?.let { return it }; Thread.sleep(20) }
    error("timed out")
}
