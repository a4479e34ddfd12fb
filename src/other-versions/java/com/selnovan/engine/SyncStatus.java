/*
 * Two outcomes carried by SyncResult.status; $ENTRIES is built from values().
 */
package com.selnovan.engine;

import unnamed.n32;
import unnamed.yt0;

public enum SyncStatus {
    OK,
    WRONG_PASSPHRASE;

    private static final yt0 $ENTRIES = n32.J(values());
}
