/*
 * Immutable pair of a masked e-mail string and a flag telling whether it came from signup.
 * Equality and hashing use both fields.
 */
package com.selnovan.engine;

import unnamed.LangSupport;

public final class RecoveryEmail {
    private final String masked;
    private final boolean fromSignup;

    public RecoveryEmail(String masked, boolean fromSignup) {
        this.masked = masked;
        this.fromSignup = fromSignup;
    }

    public final String getMasked() {
        return this.masked;
    }

    public final boolean getFromSignup() {
        return this.fromSignup;
    }

    @Override
    public String toString() {
        return (((("RecoveryEmail(masked=" + this.masked) + ", fromSignup=") + this.fromSignup) + ")");
    }

    @Override
    public int hashCode() {
        // masked must be non-null, or hashing throws.
        int result = this.masked.hashCode();
        int result2 = result * 31;
        return result2 + Boolean.hashCode(this.fromSignup);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RecoveryEmail)) return false;
        RecoveryEmail recoveryEmail = (RecoveryEmail) other;
        if (!LangSupport.areEqual(this.masked, recoveryEmail.masked)) return false;
        if (this.fromSignup != recoveryEmail.fromSignup) return false;
        return true;
    }
}
