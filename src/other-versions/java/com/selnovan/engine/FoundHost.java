/*
 * Records a host's address and name as an immutable value that is compared, hashed and printed by
 * both fields together.
 */
package com.selnovan.engine;

import java.util.Objects;

/** A found host: its address and its name. */
public final class FoundHost {
    public FoundHost(String address, String name) {
        this.address = address;
        this.name = name;
    }

    private final String address;

    public final String getAddress() {
        return this.address;
    }

    private final String name;

    public final String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FoundHost that)) return false;
        if (!Objects.equals(this.address, that.address)) return false;
        if (!Objects.equals(this.name, that.name)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hash is 31 × the address hash plus the name hash. Both fields are dereferenced, so
        // hashing needs them non-null, while equals accepts nulls through Objects.equals.
        int result = address.hashCode();
        result = 31 * result + (name.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FoundHost(" + "address=" + address + ", " + "name=" + name + ")";
    }
}
