/*
 * Serializable pair of a string key and a list of VodItem values, both optional in the encoded
 * form. $serializer reads elements in whatever order they arrive, marks each one seen in a two-bit
 * mask, and passes the mask to the mask constructor. That constructor uses "" or vs0.b for
 * whatever was absent. Writing goes through write$Self, which drops a field that matches its
 * fallback unless encoder.q(descriptor) is true. TrendingStore uses the Companion serializer to
 * load and save instances as files.
 */
package com.selnovan.engine;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import unnamed.a30;
import unnamed.bf;
import unnamed.bs2;
import unnamed.fn3;
import unnamed.ge0;
import unnamed.ne3;
import unnamed.ol1;
import unnamed.rs1;
import unnamed.ti0;
import unnamed.u04;
import unnamed.vs0;
import unnamed.vv1;
import unnamed.wp3;
import unnamed.x71;
import unnamed.y21;
import unnamed.z20;
import unnamed.zm3;

public final class TrendingFile {
    public static final Companion Companion = new Companion(null);
    // Serializer for the items list, created on first use.
    private static final rs1[] $childSerializers;
    private final String key;
    private final List<VodItem> items;

    static {
        wp3 itemsSerializer = new wp3((byte) 7);
        // Slot 1 holds the items serializer. Slot 0 stays null because key, a string, is handled
        // with fn3.a and t/y calls.
        $childSerializers = new rs1[]{null, y21.G(vv1.PUBLICATION, itemsSerializer)};
    }

    private static final KSerializer _childSerializers$_anonymous_() {
        // Builds a bf around VodItem.$serializer.INSTANCE; reached through a().
        return new bf(VodItem.$serializer.INSTANCE, (byte) 0);
    }

    public static KSerializer a() {
        return _childSerializers$_anonymous_();
    }

    @ti0
    public static final class $serializer implements x71 {
        public static final $serializer INSTANCE = new $serializer();

        private static final SerialDescriptor descriptor;

        static {
            // Both elements are flagged true, matching the mask constructor, which requires
            // neither field.
            bs2 builder = new bs2("com.selnovan.engine.TrendingFile", INSTANCE, 2);
            builder.l("key", true);
            builder.l("items", true);
            descriptor = builder;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Order matches the descriptor: key first, then items.
            return new KSerializer[]{fn3.a, (KSerializer) TrendingFile.$childSerializers[1].getValue()};
        }

        @Override
        public final TrendingFile deserialize(Decoder decoder) {
            decoder.getClass();
            SerialDescriptor serialDescriptor = descriptor;
            z20 composite = decoder.b(serialDescriptor);
            rs1[] serializers = TrendingFile.$childSerializers;
            String key = null;
            List items = null;
            boolean reading = true;
            // Bit 1 marks key and bit 2 marks items. An empty object leaves mask 0, so the result
            // has key "" and items vs0.b.
            int mask = 0;
            while (reading) {
                int index = composite.v(serialDescriptor);
                if (index == -1) {
                    reading = false;
                } else if (index == 0) {
                    key = composite.t(serialDescriptor, 0);
                    mask |= 1;
                } else {
                    // Any index other than -1, 0 or 1 throws u04.
                    if (index != 1) {
                        throw new u04(index);
                    }
                    items = (List) composite.z(serialDescriptor, 1, (KSerializer) serializers[1].getValue(), items);
                    mask |= 2;
                }
            }
            composite.a(serialDescriptor);
            return new TrendingFile(mask, key, items, (ne3) null);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        /**
         * write$Self runs between encoder.b and output.a. The untyped overload below casts first.
         */
        public final void serialize(Encoder encoder, TrendingFile trendingFile) {
            encoder.getClass();
            trendingFile.getClass();
            SerialDescriptor serialDescriptor = descriptor;
            a30 output = encoder.b(serialDescriptor);
            TrendingFile.write$Self$Selnovan_engine(trendingFile, output, serialDescriptor);
            output.a(serialDescriptor);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return ol1.n;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            serialize(encoder, (TrendingFile) value);
        }
    }

    /**
     * key is written when encoder.q(descriptor) is true or when ol1.f does not match it against
     * "", and items is checked the same way against vs0.b. With both fields at their fallbacks and
     * q false, no element is written.
     */
    public static final void write$Self$Selnovan_engine(TrendingFile trendingFile, a30 output, SerialDescriptor serialDescriptor) {
        rs1[] serializers = $childSerializers;
        if (output.q(serialDescriptor) || !ol1.f(trendingFile.key, "")) {
            ((zm3) output).y(serialDescriptor, 0, trendingFile.key);
        }
        if (output.q(serialDescriptor) || !ol1.f(trendingFile.items, vs0.b)) {
            ((zm3) output).x(serialDescriptor, 1, (KSerializer) serializers[1].getValue(), trendingFile.items);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrendingFile)) {
            return false;
        }
        TrendingFile trendingFile = (TrendingFile) obj;
        return ol1.f(this.key, trendingFile.key) && ol1.f(this.items, trendingFile.items);
    }

    public final List<VodItem> getItems() {
        return this.items;
    }

    public final String getKey() {
        return this.key;
    }

    @Override
    public int hashCode() {
        // Equals items.hashCode() + 31 * key.hashCode(), which fits equals since it compares the
        // same two fields.
        return this.items.hashCode() + (this.key.hashCode() * 31);
    }

    @Override
    public String toString() {
        String key = this.key;
        List<VodItem> items = this.items;
        return "TrendingFile(key=" + key + ", items=" + items + ")";
    }

    /**
     * Both arguments are null-checked through getClass(), and the list is stored as given.
     */
    public TrendingFile(String key, List<VodItem> items) {
        key.getClass();
        items.getClass();
        this.key = key;
        this.items = items;
    }

    // Used by the serializer; bits in mask mark which fields were read.
    public TrendingFile(int mask, String key, List items, ne3 marker) {
        // Mask 2 (items only) gives key "" and keeps the decoded items, while mask 1 keeps key and
        // sets items to vs0.b.
        this.key = (mask & 1) == 0 ? "" : key;
        if ((mask & 2) == 0) {
            this.items = vs0.b;
            return;
        }
        this.items = items;
    }

    /**
     * Companion(ge0) delegates to the private constructor. serializer() returns the $serializer
     * singleton that TrendingStore uses.
     */
    public static final class Companion {
        public Companion(ge0 marker) {
            this();
        }

        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }

        private Companion() {
        }
    }
}
