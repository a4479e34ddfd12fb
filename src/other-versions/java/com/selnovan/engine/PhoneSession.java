/*
 * Immutable pair of the code and url that PhoneTyping.start builds from a server answer. Equality
 * and hashing use both fields.
 */
package com.selnovan.engine;

import unnamed.LangSupport;

public final class PhoneSession {
    private final String code;
    private final String url;

    public PhoneSession(String code, String url) {
        this.code = code;
        this.url = url;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public String toString() {
        return (((("PhoneSession(code=" + this.code) + ", url=") + this.url) + ")");
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null here; start only builds a session after checking that code
        // and url are present.
        int result = this.code.hashCode();
        return (result * 31) + this.url.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PhoneSession)) return false;
        PhoneSession phoneSession1 = (PhoneSession) other;
        if (!LangSupport.areEqual(this.code, phoneSession1.code)) return false;
        if (!LangSupport.areEqual(this.url, phoneSession1.url)) return false;
        return true;
    }
}
