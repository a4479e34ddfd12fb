package com.selnovan.player;

import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;

import kotlin.collections.SetsKt;

// Retries with a linear back-off of 1.5s per failed attempt, capped at 6s. HTTP 429, 458 and 509
// responses are not retried.
final class PatientLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    public PatientLoadErrorPolicy() {}

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // Each data type is retried at least 6 times.
        return 6;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo error) {
        error.getClass();
        Throwable e = error.exception;
        e.getClass();
        // The HTTP error may come directly or wrapped as the cause.
        InvalidResponseCodeException httpError = e instanceof InvalidResponseCodeException ? (InvalidResponseCodeException) e : null;
        if (httpError == null) {
            Throwable cause = e.getCause();
            if (cause instanceof InvalidResponseCodeException) {
                httpError = (InvalidResponseCodeException) cause;
            }
        }
        if (httpError != null && SetsKt.setOf(new Integer[]{429, 458, 509}).contains(httpError.responseCode)) {
            // This value means no retry. The base policy returns the same value for the same
            // meaning, which is checked below.
            return -9223372036854775807L;
        }
        long retryDelayMsFor = super.getRetryDelayMsFor(error);
        if (retryDelayMsFor == -9223372036854775807L) {
            return retryDelayMsFor;
        }
        // Examples: errorCount 1 gives 1500 ms, 3 gives 4500 ms, and 5 would give 7500 ms but is
        // capped at 6000 ms.
        long delayMs = Math.min(error.errorCount * 1500L, 6000L);
        return delayMs;
    }
}
