/*
 * Shows a full-screen overlay that lets the text for a request be typed on a phone instead of the
 * TV. An effect keyed on the request starts a session on the IO dispatcher and stores it in state.
 * It then polls with the session code every two seconds until text arrives, the session expires or
 * five polls in a row fail. Received text goes to request.onText before the dialog closes through
 * the controller. Any error becomes a message that replaces the instructions, and the QR code and
 * URL appear only once a session is stored.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.PhoneSession
import com.selnovan.player.AppController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Text entry handed off to a phone keyboard (PhoneTyping). The user finishes on a phone
 * (scan the QR code or open the URL) and the text is handed to the request here.
 */
@Composable
fun PhoneEntryDialog(controller: AppController, request: AppController.PhoneRequest) {
  // Back uses the same close path as Cancel and a received text.
  BackHandler { controller.closePhoneEntry() }

  val first = remember { FocusRequester() }

  // Both states are keyed on request, so a new request starts with no session and no error, in
  // step with the effect keyed on the same request.
  var session: PhoneSession? by remember(request) { mutableStateOf(null) }
  var problem: String? by remember(request) { mutableStateOf(null) }

  // Focus the Cancel button when the dialog opens.
  LaunchedEffect(Unit) {
    // Errors are swallowed because requestFocus throws if the requester is not yet attached, and a
    // missed focus must not crash the dialog.
    try {
      first.requestFocus()
    } catch (_: Throwable) {
    }
  }

  // Start a session, then watch for the phone's text and hand it to the request.
  LaunchedEffect(request) {
    // When request changes, this coroutine is cancelled and restarted.
    val typing = controller.phoneTyping()
    val started = try {
      withContext(Dispatchers.IO) {
        typing.start(request.label, request.secret, request.fields)
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so that leaving composition stops the effect instead of being
      // shown as a start error.
      throw e
    } catch (e: Exception) {
      // A start failure leaves session null, so the placeholder box stays in place of the QR code.
      problem = e.message ?: "Could not reach the Lumora server."
      return@LaunchedEffect
    }
    session = started

    // Counts consecutive poll failures. Any successful poll resets it, including one that returns
    // null because nothing was sent yet.
    var misses = 0
    while (true) {
      // The wait comes before each poll, so the first check happens about two seconds after the
      // session starts.
      delay(2000)
      try {
        val text = withContext(Dispatchers.IO) { typing.poll(started.code) }
        if (text != null) {
          request.onText(text)
          controller.closePhoneEntry()
          return@LaunchedEffect
        }
        misses = 0
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A message containing "expired" stops at once, while other errors stop only on the fifth
        // in a row. For example, four failures, one null result and then four more failures keep
        // polling, because the null result resets misses to 0.
        if (e.message?.contains("expired") == true) {
          problem = e.message ?: "Lost the connection."
          return@LaunchedEffect
        }
        if (++misses >= 5) {
          problem = e.message ?: "Lost the connection."
          return@LaunchedEffect
        }
      }
    }
  }

  Box(
    Modifier.fillMaxSize().background(Color(0xF2000000)),
    contentAlignment = Alignment.Center,
  ) {
    Row(
      Modifier.width(900.dp)
        .clip(RoundedCornerShape(16.dp))
        .background(Color(0xFF0B0F16))
        .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
        .padding(24.dp)
        .trapFocus(),
      horizontalArrangement = Arrangement.spacedBy(26.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // ── QR / link ──
      Column(
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The local copy allows a smart cast, which the delegated state property does not.
        val s = session
        if (s != null) {
          QrCode(s.url, size = 190.dp)
          Spacer(Modifier.height(6.dp))
          Text("Scan with your phone", color = TextDim, fontSize = 12.sp)
        } else {
          // This placeholder is the same size as the QR code, so the row does not shift when the
          // session arrives.
          Box(
            Modifier.width(190.dp).height(190.dp).clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.06f))
          )
        }
      }

      // ── instructions ──
      Column(
        Modifier.weight(1f),
      ) {
        Text("Type on your phone", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
          request.label, color = SelnovanCyan, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
          modifier = Modifier.padding(top = 2.dp),
        )
        Spacer(Modifier.height(10.dp))

        val p = problem
        if (p != null) {
          Text(p, color = Color(0xFFFF6B81), fontSize = 14.sp)
        } else {
          Text("1.  Scan the QR code with your phone camera", color = TextDim, fontSize = 14.sp)
          session?.let {
            // removePrefix leaves a URL without that prefix unchanged.
            Text("     or open ${it.url.removePrefix("https://")}", color = TextDim, fontSize = 13.sp)
          }
          Spacer(Modifier.height(6.dp))
          // The wording depends on whether request.fields is set.
          Text(
            if (request.fields != null) "2.  Fill in the boxes on the phone and tap Send once"
            else "2.  Type it on the phone and tap Send",
            color = TextDim, fontSize = 14.sp,
          )
          Spacer(Modifier.height(6.dp))
          Text(
            if (request.fields != null) "3.  The form here fills itself"
            else "3.  It appears here by itself",
            color = TextDim, fontSize = 14.sp,
          )
          if (request.secret) {
            Text(
              "A password goes through the Lumora server for a moment (over a secure connection) and is deleted as soon as this TV picks it up.",
              color = TextDim, fontSize = 11.sp,
              modifier = Modifier.padding(top = 8.dp),
            )
          }
        }

        Spacer(Modifier.height(14.dp))
        // The Cancel button holds the requester that the first effect focuses when the dialog
        // opens.
        FocusButton(
          "Cancel",
          Modifier.focusRequester(first),
          onClick = { controller.closePhoneEntry() },
        )
      }
    }
  }
}
