package com.selnovan.player;

import unnamed.ArrayOps;
import unnamed.BaseLoadErrorPolicy;
import unnamed.HttpStatusException;
import unnamed.LoadErrorDetails;

// Retries with a linear back-off of 1.5s per failed attempt, capped at 6s. HTTP 429, 458 and 509
// responses are not retried.
final class PatientLoadErrorPolicy extends BaseLoadErrorPolicy {
    public PatientLoadErrorPolicy() {}

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // Each data type is retried at least 6 times.
        return 6;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorDetails error) {
        error.getClass();
        Throwable e = error.exception;
        e.getClass();
        // The HTTP error may come directly or wrapped as the cause.
        HttpStatusException httpError = e instanceof HttpStatusException ? (HttpStatusException) e : null;
        if (httpError == null) {
            Throwable cause = e.getCause();
            if (cause instanceof HttpStatusException) {
                httpError = (HttpStatusException) cause;
            }
        }
        if (httpError != null && ArrayOps.setOf(new Integer[]{429, 458, 509}).contains(httpError.responseCode)) {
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
