/*
 * Registers an Md4Provider with the jcifs Crypto utility on the first ensure() call, and later
 * calls do nothing. The flag is set before the attempt, so a failed registration is not retried.
 */
package com.selnovan.engine;

import jcifs.util.Crypto;

public final class SmbCrypto {
    public static final SmbCrypto INSTANCE = new SmbCrypto();
    private static volatile boolean done;

    private SmbCrypto() {
    }

    public final void ensure() {
        if (!done) {
            done = true;
            try {
                Crypto.initProvider(new Md4Provider());
            } catch (Throwable th) {
                // Provider setup is best-effort.
            }
        }
    }
}
