/*
 * Models the guide as one of four value states: the single Idle, Message or Loading carrying a
 * text, and Ready carrying a map of GuideStore keyed by String together with a build time in
 * milliseconds. Each state compares and hashes by its contents. States of different classes are
 * never equal, so a Message and a Loading with the same text differ.
 */
package com.selnovan.player;

import com.selnovan.engine.GuideStore;

import java.util.Map;

import unnamed.KotlinSupport;
import unnamed.TextConcat;

// The guide's state.
public interface GuideState {
    public static final class Idle implements GuideState {
        /**
         * Created once in the static block. The constructor is private, so this is the only Idle
         * the shown code makes.
         */
        public static final Idle INSTANCE;

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Any Idle equals any other Idle, which matches the constant hash below.
            if (!(other instanceof Idle)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -900986353;
        }

        @Override
        public String toString() {
            return "Idle";
        }

        private Idle() {
        }

        static {
            Idle idle = new Idle();
            INSTANCE = idle;
        }
    }

    public static final class Message implements GuideState {
        private final String text;

        public Message(String text) {
            this.text = text;
        }

        public final String getText() {
            return this.text;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Message)) {
                return false;
            }
            Message message = (Message) other;
            if (!KotlinSupport.areEqual(this.text, message.text)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // hashCode calls text.hashCode() directly, so hashing a Message needs non-null text.
            return this.text.hashCode();
        }

        @Override
        public String toString() {
            return TextConcat.concat("Message(text=", this.text, ")");
        }
    }

    public static final class Loading implements GuideState {
        private final String text;

        public Loading(String text) {
            this.text = text;
        }

        public final String getText() {
            return this.text;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Loading)) {
                return false;
            }
            Loading loading = (Loading) other;
            if (!KotlinSupport.areEqual(this.text, loading.text)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // As in Message, hashing a Loading needs non-null text.
            return this.text.hashCode();
        }

        @Override
        public String toString() {
            return TextConcat.concat("Loading(text=", this.text, ")");
        }
    }

    public static final class Ready implements GuideState {
        private final Map<String, GuideStore> stores;
        private final long builtAtMs;
        public static final int $stable = 8;

        /**
         * stores keeps the reference passed in, so later changes to that map show through
         * getStores, equals and hashCode.
         */
        public Ready(Map<String, GuideStore> stores, long builtAtMs) {
            this.stores = stores;
            this.builtAtMs = builtAtMs;
        }

        public final Map<String, GuideStore> getStores() {
            return this.stores;
        }

        public final long getBuiltAtMs() {
            return this.builtAtMs;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Ready)) {
                return false;
            }
            Ready ready = (Ready) other;
            // Two Ready states are equal only if their maps are equal and their build times match.
            if (!KotlinSupport.areEqual(this.stores, ready.stores)) {
                return false;
            }
            return this.builtAtMs == ready.builtAtMs;
        }

        @Override
        public int hashCode() {
            // Long.hashCode folds the 64 bits into an int. For example, builtAtMs 1000 with a map
            // hashing to 7 gives 1000 + 7 * 31 = 1217.
            return Long.hashCode(this.builtAtMs) + this.stores.hashCode() * 31;
        }

        @Override
        public String toString() {
            // Produces output such as Ready(stores={...}, builtAtMs=1000), with the map printed by
            // its own toString.
            Map<String, GuideStore> map = this.stores;
            long builtAtMs = this.builtAtMs;
            StringBuilder sb = new StringBuilder();
            sb.append("Ready(stores=");
            sb.append(map);
            sb.append(", builtAtMs=");
            sb.append(builtAtMs);
            sb.append(")");
            return sb.toString();
        }
    }
}
