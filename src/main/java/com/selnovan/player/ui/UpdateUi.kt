/*
 * Compose screens for the app's full-screen takeovers: the self-update overlay, the invite-code
 * gate, the blocked gate and the internet speed test dialog. All four follow the same pattern: a
 * BackHandler, and a FocusRequester attached to the main button and asked for focus after a short
 * delay inside a LaunchedEffect, so a d-pad user lands on a usable control. UpdateOverlay,
 * InviteGate and BlockedGate hold little state of their own. They read the AppController's fields
 * while composing and report button presses back through its methods. SpeedTestDialog keeps its
 * own state and runs runSpeedTest on the IO dispatcher, starting again whenever its attempt
 * counter changes.
 */
package com.selnovan.player.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.SpeedResult
import com.selnovan.engine.SpeedTest
import com.selnovan.player.AppController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The self-update takeover: a release notes screen, a download bar,
 * or a plain message.
 */
@Composable
fun UpdateOverlay(controller: AppController) {
    // A null updateUi means no overlay at all, so nothing below runs.
    val u = controller.updateUi ?: return
    // An offered update waits until the controller says it may be shown.
    if (u is AppController.UpdateUi.Available && !controller.canShowUpdate) return
    // Each of the three branches attaches this requester to its first button, so every state has a
    // focus target.
    val requester = remember { FocusRequester() }
    // Back on a message clears it; in the Available and Downloading states it goes through
    // dismissUpdate, the same call the Later and Cancel buttons make.
    BackHandler { if (u is AppController.UpdateUi.Message) controller.clearUpdateMessage() else controller.dismissUpdate() }
    // Keyed on the state's class rather than the instance, so focus is requested again only when
    // the kind of state changes (for example Available to Downloading), not on every new download
    // fraction. The delay gives the new branch's button time to attach the requester, and
    // runCatching absorbs the IllegalStateException that requestFocus throws if it is still
    // unattached.
    LaunchedEffect(u::class) {
        delay(80)
        runCatching { requester.requestFocus() }
    }
    // The 0xE6 alpha makes the backdrop about 90 percent opaque, so the screen underneath barely
    // shows through.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xE6000000)),
        contentAlignment = Alignment.Center,
    ) {
        // The 760 dp height cap is what lets the notes column's weight limit it and make it
        // scroll, which keeps the buttons on screen.
        Column(
            modifier = Modifier
                .width(780.dp)
                .heightIn(max = 760.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0B0F16))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                .padding(28.dp)
                .trapFocus(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            when (u) {
                is AppController.UpdateUi.Available -> {
                    Text("Update available", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    // Blank release dates and non-positive sizes are dropped. The size uses
                    // decimal megabytes rounded to whole numbers. For example, version 2.1, no
                    // date and 48,300,000 bytes gives "Selnovan 2.1   -   48 MB".
                    val facts = listOfNotNull(
                        "Selnovan ${u.manifest.versionName}",
                        u.manifest.released.takeIf { it.isNotBlank() },
                        u.manifest.sizeBytes.takeIf { it > 0 }?.let { "%.0f MB".format(it / 1e6) },
                    ).joinToString("   -   ")
                    // The installed version is appended so the user can compare it with the
                    // offered one.
                    Text(
                        facts + "   (you have ${controller.installedVersionName})",
                        color = selnovanCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("WHAT'S NEW", color = textDim, fontSize = 11.sp,
                        fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
                    // With weight(1f, fill = false), short notes take only the height they need,
                    // while long notes are held to the space left inside the capped card and
                    // scroll.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                            .padding(top = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for (release in u.notes) {
                            // Only write a version header when there's more than
                            // one release, or it has a name - a single unnamed
                            // release reads cleaner as just its bullets.
                            val showHeader = u.notes.size > 1 || release.versionName.isNotBlank()
                            if (showHeader) {
                                // Blank parts are skipped. For example, name "2.1" with date ""
                                // gives "2.1", and both present give "2.1  -  <date>". When
                                // several releases are shown and one has neither value, its header
                                // is an empty line.
                                val header = listOf(release.versionName, release.date)
                                    .filter { it.isNotBlank() }
                                    .joinToString("  -  ")
                                Text(
                                    header, color = Color.White, fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                                )
                            }
                            // At most 14 bullets are shown per release, and any further items are
                            // not displayed.
                            for (n in release.items.take(14)) {
                                Text(
                                    "-  $n", color = Color.White.copy(alpha = 0.85f),
                                    fontSize = 14.sp, lineHeight = 19.sp,
                                    modifier = Modifier.padding(vertical = 1.dp),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only this button takes the requester, so it holds the initial focus and
                        // Later needs a d-pad move.
                        FocusButton(
                            label = "Update now",
                            onClick = { controller.startUpdate() },
                            modifier = Modifier.focusRequester(requester),
                        )
                        // A forced update has no Later button; the note below explains why.
                        if (!u.forced) {
                            FocusButton("Later", onClick = { controller.dismissUpdate() })
                        }
                    }
                    if (u.forced) {
                        Text(
                            "This version is required to keep using Selnovan.",
                            color = textDim, fontSize = 11.sp,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
                is AppController.UpdateUi.Downloading -> {
                    Text("Downloading Selnovan ${u.manifest.versionName}", color = Color.White,
                        fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(14.dp))
                    Box(
                        modifier = Modifier.fillMaxWidth().height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color.White.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The inner bar's width is the download fraction. A null fraction, meaning
                        // no known progress, draws a fixed 5 percent sliver.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(u.fraction ?: 0.05f)
                                .height(8.dp)
                                .background(selnovanCyan),
                        )
                    }
                    // The percentage is truncated, not rounded: 0.426 shows "42%" and 0.999 shows
                    // "99%". A null fraction shows the plain text instead.
                    Text(
                        u.fraction?.let { "${(it * 100).toInt()}%" } ?: "Downloading...",
                        color = textDim, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
                    )
                    // Cancel makes the same dismissUpdate call as Back and Later.
                    FocusButton(
                        label = "Cancel",
                        onClick = { controller.dismissUpdate() },
                        modifier = Modifier.focusRequester(requester),
                    )
                }
                is AppController.UpdateUi.Message -> {
                    Text(u.text, color = Color.White, fontSize = 16.sp, lineHeight = 22.sp)
                    Spacer(Modifier.height(16.dp))
                    // OK makes the same clearUpdateMessage call that Back makes in this state.
                    FocusButton(
                        label = "OK",
                        onClick = { controller.clearUpdateMessage() },
                        modifier = Modifier.focusRequester(requester),
                    )
                }
            }
        }
    }
}

/**
 * Invite-code gate for the closed test. Back closes the app.
 */
@Composable
fun InviteGate(ctrl: AppController) {
    // Holds the code already trimmed and uppercased, and this is the exact value passed to
    // registerInvite.
    var code by remember { mutableStateOf("") }
    // If the context is not an Activity, this is null, and Back then does nothing.
    val activity = LocalContext.current as? Activity
    val requester = remember { FocusRequester() }
    // There is no way past the gate other than a valid code, so Back leaves the app instead of
    // going to a previous screen.
    BackHandler { activity?.finish() }
    // Keyed on Unit, so focus is requested only once, when the gate first appears. The focus goes
    // to the text field.
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { requester.requestFocus() }
    }
    Box(
        modifier = Modifier.fillMaxSize().selnovanBackground(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.width(680.dp).trapFocus(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SelnovanLogo(size = 34.dp)
            Spacer(Modifier.height(22.dp))
            Text("Selnovan test version", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text(
                "This is a closed test. Enter the invite code you were given to start.",
                color = textDim, fontSize = 15.sp, lineHeight = 21.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
            )
            TextInput(
                label = "Invite code",
                value = code,
                // Trimmed and uppercased as typed, so either casing works.
                onChange = { code = it.trim().uppercase() },
                modifier = Modifier.width(420.dp).focusRequester(requester),
                imeAction = ImeAction.Done,
            )
            // The error comes from the controller, so it stays on screen until the controller
            // clears it.
            ctrl.inviteError?.let {
                Text(
                    text = it,
                    color = danger,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Spacer(Modifier.height(14.dp))
            // The button is disabled while the code is blank or a check is in progress, so
            // repeated presses cannot start a second registration. Its label changes to show the
            // check.
            FocusButton(
                label = if (ctrl.inviteBusy) "Checking..." else "Continue",
                onClick = { ctrl.registerInvite(code) },
                enabled = code.isNotBlank() && !ctrl.inviteBusy,
            )
            Text(
                "Only a random install number, this device's model and the app version are sent. No name, email or password.",
                color = textDim, fontSize = 11.sp,
                modifier = Modifier.padding(top = 18.dp),
            )
        }
    }
}

/**
 * A full-screen explanation with a single exit button.
 */
@Composable
fun BlockedGate(message: String) {
    // A null Activity here leaves both Back and Close doing nothing.
    val activity = LocalContext.current as? Activity
    val requester = remember { FocusRequester() }
    // Back and the Close button both finish the activity, so the blocked screen has no way
    // forward.
    BackHandler { activity?.finish() }
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { requester.requestFocus() }
    }
    Box(
        modifier = Modifier.fillMaxSize().selnovanBackground(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.width(680.dp).trapFocus(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SelnovanLogo(size = 34.dp)
            Spacer(Modifier.height(22.dp))
            Text("Selnovan is not available", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(
                message,
                color = textDim, fontSize = 15.sp, lineHeight = 21.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
            )
            // This is the only control, so it takes the requester and the initial focus.
            FocusButton(
                label = "Close",
                onClick = { activity?.finish() },
                modifier = Modifier.focusRequester(requester),
            )
        }
    }
}

/**
 * The internet speed test dialog: a live reading while it runs, then the
 * result or the error.
 */
@Composable
fun SpeedTestDialog(onClose: () -> Unit) {
    // Keyed on this, so "Test again" starts over.
    var attempt by remember { mutableIntStateOf(0) }
    // Latest throughput sample in Mbps, pushed by runSpeedTest's onSample callback; while it is 0
    // the dialog shows "Measuring...".
    var live by remember { mutableFloatStateOf(0f) }
    // Fraction of the test done, taken from onProgress and clamped when drawn.
    var progress by remember { mutableFloatStateOf(0f) }
    // Set only when an attempt finishes; a non-null value switches the dialog to the result view.
    var result by remember { mutableStateOf<SpeedResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val requester = remember { FocusRequester() }
    BackHandler { onClose() }

    // Runs once when the dialog opens and again on each attempt change. A change cancels the
    // previous run's coroutine and starts a new one. All four fields are reset first, so the
    // dialog returns to the measuring view before the new test reports anything.
    LaunchedEffect(attempt) {
        result = null
        error = null
        live = 0f
        progress = 0f
        try {
            // The test runs on the IO dispatcher, and its callbacks write the live and progress
            // state from there while the UI recomposes from the new values.
            result = withContext(Dispatchers.IO) {
                runSpeedTest(
                    onSample = { live = it },
                    onProgress = { progress = it },
                )
            }
        } catch (e: Exception) {
            // An exception without a message falls back to a generic line, so the error view never
            // shows an empty text.
            error = e.message ?: "The speed test failed."
        }
    }

    // Re-focus when the dialog changes state, so a d-pad user is never left
    // pointing at a button that has gone away.
    LaunchedEffect(result, error) {
        // While the test is running, nothing here asks for focus; the request fires only once a
        // result or an error has arrived and its first button exists.
        if (result != null || error != null) {
            delay(80)
            runCatching { requester.requestFocus() }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xE6000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(640.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0B0F16))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                .padding(28.dp)
                .trapFocus(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Internet speed test", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(14.dp))

            // Local copies are needed because Kotlin cannot smart-cast the delegated state vars;
            // the local vals can be null-checked and then used directly.
            val done = result
            val err = error
            // A result is checked before an error, although one attempt sets only one of them,
            // since the effect clears both before each run.
            when {
                done != null -> {
                    // One decimal place, formatted in the device's default locale: 23.46 shows
                    // "23.5 Mbps", or "23,5 Mbps" where the locale uses a decimal comma.
                    Text(
                        "%.1f Mbps".format(done.mbps),
                        color = selnovanCyan, fontSize = 44.sp, fontWeight = FontWeight.Black,
                    )
                    Text(
                        "Response time ${done.latencyMs} ms",
                        color = textDim, fontSize = 13.sp,
                    )
                    Text(
                        SpeedTest.verdict(done.mbps),
                        color = Color.White, fontSize = 15.sp, lineHeight = 21.sp,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    Text(
                        "This is what this Fire Stick got from the internet just now. Wi-Fi strength, other devices and the time of day change it.",
                        color = textDim, fontSize = 11.sp, lineHeight = 15.sp,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Increasing attempt restarts the effect keyed on it, which runs a fresh
                        // test.
                        FocusButton(
                            label = "Test again",
                            onClick = { attempt++ },
                            modifier = Modifier.focusRequester(requester),
                        )
                        FocusButton("Close", onClick = onClose)
                    }
                }
                err != null -> {
                    Text(err, color = danger, fontSize = 14.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(16.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Same restart as "Test again" in the result view.
                        FocusButton(
                            label = "Try again",
                            onClick = { attempt++ },
                            modifier = Modifier.focusRequester(requester),
                        )
                        FocusButton("Close", onClick = onClose)
                    }
                }
                else -> {
                    // A zero reading means no sample has arrived yet, so text is shown instead of
                    // "0.0 Mbps".
                    Text(
                        if (live > 0) "%.1f Mbps".format(live) else "Measuring...",
                        color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black,
                    )
                    Spacer(Modifier.height(12.dp))
                    Box(
                        modifier = Modifier.fillMaxWidth().height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color.White.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The clamp keeps a visible 3 percent sliver before any progress and stops
                        // the bar from going past full width. For example, 0 draws 0.03, 0.5 draws
                        // 0.5, and 1.2 draws 1.0.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(progress.coerceIn(0.03f, 1f))
                                .height(8.dp)
                                .background(selnovanCyan),
                        )
                    }
                    Text(
                        "Takes about 10 seconds and uses up to 50 MB.",
                        color = textDim, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    // Cancel only calls onClose. If the caller then removes the dialog, the
                    // LaunchedEffect is cancelled, and the running withContext block is cancelled
                    // with it.
                    FocusButton(
                        label = "Cancel",
                        onClick = onClose,
                        modifier = Modifier.focusRequester(requester),
                    )
                }
            }
        }
    }
}
