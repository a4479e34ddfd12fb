/*
 * Immutable description of one input field, holding an id, a display label and a boolean secret
 * flag, with equality, hashing and text form over all three.
 */
package com.selnovan.engine;

import unnamed.Equality;
import unnamed.HashHelpers;

public final class PhoneField {
    private final String id;
    private final String label;
    private final boolean secret;

    public PhoneField(String id, String label, boolean secret) {
        this.id = id;
        this.label = label;
        this.secret = secret;
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
    public boolean getSecret() { return secret; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PhoneField)) return false;
        PhoneField other = (PhoneField) o;
        if (!Equality.areEqual(id, other.id)) return false;
        if (!Equality.areEqual(label, other.label)) return false;
        return secret == other.secret;
    }

    @Override
    public int hashCode() {
        // Starts from the id's hash times 31 and folds in the label through HashHelpers before
        // adding the flag's hash, which is 1231 for true and 1237 for false.
        int result = id.hashCode() * 31;
        result = HashHelpers.hashStringInto(label, result, 31);
        return Boolean.hashCode(secret) + result;
    }

    @Override
    public String toString() {
        return "PhoneField(id=" + id + ", label=" + label + ", secret=" + secret + ")";
    }
}
