/*
 * Counts wrong PIN entries per card key and locks a card for a fixed time once the limit is
 * reached. The clock is injected so lock timing can be driven by the caller.
 */
package com.selnovan.engine;

import java.util.HashMap;

import unnamed.DefaultsMarker;
import unnamed.NoArgFunction;
import unnamed.SupplierLambda;

public final class PinAttempts {
    private final int maxTries;
    private final long lockMs;
    private final NoArgFunction now;
    private final HashMap<String, Integer> wrong;
    private final HashMap<String, Long> lockedUntil;

    public PinAttempts(int maxTries, long lockMs, NoArgFunction now, int mask, DefaultsMarker defaultsMarker) {
        // Each set mask bit replaces its argument with a default: bit 1 gives 3 tries, bit 2 gives
        // 30000 ms, and bit 4 gives a built-in clock function.
        this((mask & 1) != 0 ? 3 : maxTries, (mask & 2) != 0 ? 30000L : lockMs, (mask & 4) != 0 ? new SupplierLambda((byte) 18) : now);
    }

    public PinAttempts(int maxTries, long lockMs, NoArgFunction now) {
        this.maxTries = maxTries;
        this.lockMs = lockMs;
        this.now = now;
        this.wrong = new HashMap<>();
        this.lockedUntil = new HashMap<>();
    }

    private static long readClock() {
        return System.currentTimeMillis();
    }

    public static long defaultNow() {
        return readClock();
    }

    public final void recordRight(String card) {
        // A correct entry clears both the counter and any lock for that card.
        this.wrong.remove(card);
        this.lockedUntil.remove(card);
    }

    public final void recordWrong(String card) {
        Integer num = this.wrong.get(card);
        int tries = (num == null ? 0 : num.intValue()) + 1;
        // With maxTries 3, the third consecutive wrong entry locks the card until now + lockMs and
        // resets the counter to 0, so the next cycle again allows three tries.
        if (tries >= this.maxTries) {
            this.wrong.put(card, 0);
            this.lockedUntil.put(card, Long.valueOf((((Number) this.now.invoke()).longValue() + this.lockMs)));
        } else {
            this.wrong.put(card, Integer.valueOf(tries));
        }
    }

    public final int secondsLocked(String card) {
        Long l = this.lockedUntil.get(card);
        // A card with no lock entry gives a negative difference and so reports 0. Expired entries
        // stay in the map but also give 0.
        long left = (l == null ? 0L : l.longValue()) - ((Number) this.now.invoke()).longValue();
        if (left > 0) {
            // Rounds up to whole seconds: 1500 ms left gives 2, and 1 ms left gives 1.
            return (int) ((left + 999) / 1000);
        }
        return 0;
    }
}
