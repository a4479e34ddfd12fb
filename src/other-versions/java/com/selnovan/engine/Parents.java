/*
 * Answers PIN questions from a profile list: only non-kids profiles that have a PIN count as
 * parents, canVerify reports whether any exist, and verify accepts a PIN if any of them accepts
 * it.
 */
package com.selnovan.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * PIN checks against the parent profiles.
 */
public final class Parents {
    private Parents() {}

    public static final Parents INSTANCE = new Parents();

    /** Adult (non-kids) profiles that hold a PIN. */
    public List<Profile> parentProfiles(List<Profile> profiles) {
        ArrayList<Profile> out = new ArrayList<>();
        for (Profile p : profiles) {
            if (!p.isKids() && p.getHasPin()) out.add(p);
        }
        return out;
    }

    public boolean canVerify(List<Profile> profiles) {
        return !parentProfiles(profiles).isEmpty();
    }

    public boolean verify(List<Profile> profiles, String pin) {
        List<Profile> parents = parentProfiles(profiles);
        // With no parent profiles any PIN, even an empty one, is refused.
        if (parents != null && parents.isEmpty()) return false;
        for (Profile p : parents) {
            if (p.checkPin(pin)) return true;
        }
        return false;
    }
}
