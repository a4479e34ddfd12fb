/*
 * Watches the main thread from a daemon thread. start launches the thread once, and each round
 * posts a probe to the main looper and polls every 50 ms until the probe has run. While the probe
 * has not run, the top 24 frames of the main thread are logged once the wait reaches the
 * threshold, and again every 1.5 s after that. A recovery line follows whenever the wait reached
 * the threshold. The lambdas call the public static wrappers, which pass straight to the private
 * helpers.
 */
package com.selnovan.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

// Background watchdog for main-thread stalls. It posts a probe Runnable to the main looper and,
// while the probe stays unrun past the threshold, logs the main thread's current stack; once the
// probe has run it logs how long the main thread was busy.
public final class StallWatch {
    public static final StallWatch INSTANCE = new StallWatch();
    /**
     * Set on the first start call. Later calls return at once, so only one watcher thread is made.
     */
    private static boolean started;

    private StallWatch() {
    }

    public static void onProbeRun(AtomicBoolean saw) {
        markDone(saw);
    }

    public static CharSequence formatFrame(StackTraceElement f) {
        return describeFrame(f);
    }

    public static void runWatch(Handler handler, long stallMs, Thread mainThread) {
        watchMainThreadLoop(handler, stallMs, mainThread);
    }

    public final void start(final boolean developerMode) {
        if (started) return;
        started = true;

        final long stallMs = developerMode ? 150L : 500L;

        final Handler handler = new Handler(Looper.getMainLooper());
        final Thread mainThread = Looper.getMainLooper().getThread();
        mainThread.getClass();

        Thread watcherThread = new Thread(() -> runWatch(handler, stallMs, mainThread), "StallWatch");
        // As a daemon thread, the watcher never keeps the process alive.
        watcherThread.setDaemon(true);
        watcherThread.start();
    }

    private static final void watchMainThreadLoop(Handler handler, long stallMs, Thread mainThread) {
        try {
            while (true) {
                // Each round gets a fresh flag, so a probe left over from an earlier round cannot
                // mark this round as seen.
                AtomicBoolean saw = new AtomicBoolean(false);
                long postedAt = SystemClock.uptimeMillis();
                // The probe sets the flag once the main looper gets to it.
                Runnable probe = () -> onProbeRun(saw);
                handler.post(probe);
                long next = stallMs;
                while (!saw.get()) {
                    Thread.sleep(50L);
                    long elapsed = SystemClock.uptimeMillis() - postedAt;
                    // With stallMs at 500, the first log comes at the first 50 ms poll where
                    // elapsed is at least 500. Later logs come at 2000 ms, then 3500 ms, and so
                    // on.
                    if (elapsed < next || saw.get()) {
                        continue;
                    }
                    StackTraceElement[] stack = mainThread.getStackTrace();
                    stack.getClass();
                    int lastIndex = stack.length;
                    // Frames run from the innermost call outward, and a stack deeper than 24
                    // frames is cut to its first 24. The limit of -1 passed to joinToString means
                    // no further cutting.
                    List allFrames = lastIndex <= 24 ? ArraysKt.toList(stack) : Arrays.asList(Arrays.copyOfRange(stack, 0, 24));
                    String frames = CollectionsKt.joinToString(allFrames, " < ", "", "", -1, "...", f -> formatFrame((StackTraceElement) f));
                    SelnovanLog.INSTANCE.log("STALL", "main thread busy for " + elapsed + " ms: " + frames);
                    // Log again every further 1.5s while the main thread stays busy.
                    next += 1500L;
                }
                long freeElapsed = SystemClock.uptimeMillis() - postedAt;
                if (freeElapsed >= stallMs) {
                    SelnovanLog.INSTANCE.log("STALL", "main thread free again after " + freeElapsed + " ms");
                }
                Thread.sleep(250L);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static final void markDone(AtomicBoolean saw) {
        saw.set(true);
    }

    private static final CharSequence describeFrame(StackTraceElement f) {
        String className = f.getClassName();
        className.getClass();
        String simpleName = StringsKt.substringAfterLast(className, '.', className);
        String methodName = f.getMethodName();
        int fileLine = f.getLineNumber();
        return simpleName + "." + methodName + ":" + fileLine;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
