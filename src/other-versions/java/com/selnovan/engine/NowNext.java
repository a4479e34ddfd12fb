/*
 * Immutable pair of the programme airing now and the one after it, compared and hashed on both
 * fields.
 */
package com.selnovan.engine;

import unnamed.Equality;

/** Current + upcoming programme. */
public final class NowNext {
    private final EpgProgram now;
    private final EpgProgram next;

    public NowNext(EpgProgram now, EpgProgram next) {
        this.now = now;
        this.next = next;
    }

    public EpgProgram getNow() { return now; }
    public EpgProgram getNext() { return next; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NowNext)) return false;
        NowNext other = (NowNext) o;
        if (!Equality.areEqual(now, other.now)) return false;
        return Equality.areEqual(next, other.next);
    }

    @Override
    public int hashCode() {
        // With now hashing to a and next to b the result is a*31 + b; a null side contributes 0.
        int result = (now == null ? 0 : now.hashCode()) * 31;
        return result + (next == null ? 0 : next.hashCode());
    }

    @Override
    public String toString() {
        return "NowNext(now=" + now + ", next=" + next + ")";
    }
}
