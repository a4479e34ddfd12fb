/*
 * Pairs a matched programme with the channel it airs on, as an immutable value whose equality,
 * hash and text form are all built from those two fields.
 */
package com.selnovan.engine;

import java.util.Objects;

/**
 * A programme that matched a search, together with the channel to tune to watch
 * it.
 */
public final class GuideHit {
    public GuideHit(String channelId, GuideProgram program) {
        this.channelId = channelId;
        this.program = program;
    }

    private final String channelId;

    public final String getChannelId() {
        return this.channelId;
    }

    private final GuideProgram program;

    public final GuideProgram getProgram() {
        return this.program;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GuideHit that)) return false;
        if (!Objects.equals(this.channelId, that.channelId)) return false;
        if (!Objects.equals(this.program, that.program)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hash is 31 × the channelId hash plus the programme hash. Both fields are dereferenced
        // here, so hashing needs them non-null.
        int result = channelId.hashCode();
        result = 31 * result + (program.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "GuideHit(" + "channelId=" + channelId + ", " + "program=" + program + ")";
    }
}
