/*
 * Collects log lines from any thread in a lock-free queue, mirrors each one to logcat and writes
 * them to disk in batches on a single background HandlerThread. `init` must run first. Before it,
 * `log` still reaches logcat and the queue, but `schedule` posts nothing and `flushNow` has no
 * file. Those early lines wait until `init`'s own startup line triggers the first flush. The
 * `queued` flag keeps at most one delayed flush pending, and the crash handler skips the delay by
 * flushing directly on the crashing thread.
 */
package com.selnovan.player

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

// Disk logger — always on. Writes plain lines to logs/selnovan.log (rotates to
// selnovan.old.log at 512 KB) in the external files dir, falling back to the
// internal files dir.
// Lines are <timestamp>  <kind padded to 8><message>.
// Buffered and flushed 5s after the first queued line by a background thread.
object SelnovanLog {
    private const val TAG = "SelnovanPlayer"
    private const val MAX_BYTES = 512 * 1024L

    private var file: File? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private val queue = ConcurrentLinkedQueue<String>()
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val queued = AtomicBoolean(false)

    fun init(context: Context) {
        // Later calls return here, so the crash handler is only installed once.
        if (thread != null) return
        // getExternalFilesDir returns null when shared storage is unavailable.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(base, "logs").apply { mkdirs() }
        file = File(dir, "selnovan.log")
        thread = HandlerThread("SelnovanLog", Process.THREAD_PRIORITY_BACKGROUND).also { it.start() }
        handler = Handler(thread!!.looper)

        log("app", "started, android ${Build.VERSION.SDK_INT}, ${Build.MODEL}")

        // Crash handler — flush the trace synchronously before the process dies.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is still called afterwards, so the normal crash handling runs.
        // runCatching keeps a logging failure from blocking it.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                log("CRASH", "thread ${t.name}: ${Log.getStackTraceString(e).take(3000)}")
                flushNow()
            }
            prev?.uncaughtException(t, e)
        }
    }

    fun log(kind: String, text: String) {
        // SimpleDateFormat is not thread-safe and fmt is shared, so formatting is synchronized.
        // padEnd only pads: "app" becomes eight characters, and longer kinds are not cut.
        val line = "${synchronized(fmt) { fmt.format(Date()) }}  ${kind.padEnd(8)}$text"
        Log.i(TAG, "$kind $text")
        queue.add(line)
        schedule()
    }

    fun error(kind: String, text: String, t: Throwable?) {
        Log.e(TAG, "$kind $text", t)
        // For example, an IOException with message "x" and no cause adds "  IOException: x".
        val trace = t?.let { "  ${it.javaClass.simpleName}: ${it.message ?: ""}" +
            (it.cause?.let { c -> "  cause ${c.javaClass.simpleName}: ${c.message ?: ""}" } ?: "") } ?: ""
        log(kind, "$text$trace")
    }

    private fun schedule() {
        handler?.let { h ->
            if (!queued.getAndSet(true)) {
                h.postDelayed({ queued.set(false); flushNow() }, 5_000)
            }
        }
    }

    private fun flushNow() {
        val f = file ?: return
        val sb = StringBuilder()
        while (true) {
            val line = queue.poll() ?: break
            sb.append(line).append('\n')
        }
        if (sb.isEmpty()) return
        // Any IO failure is swallowed, and the polled batch is lost.
        runCatching {
            // Rotation is checked before appending, so the file can exceed 512 KB by one batch.
            // Any earlier old log is deleted first.
            if (f.length() > MAX_BYTES) {
                val old = File(f.parentFile, "selnovan.old.log").apply { delete() }
                f.renameTo(old)
            }
            f.appendText(sb.toString())
        }
    }
}
