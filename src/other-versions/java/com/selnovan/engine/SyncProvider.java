/*
 * Immutable provider record with a kotlinx.serialization serializer. The $serializer singleton
 * describes seven fields in a fixed order: serviceKey, name and type are required, while host,
 * m3uUrl, logins and uses are optional. Decoding reads elements in whatever order they arrive,
 * records each one seen as a bit in a mask, and hands that mask to the mask constructor. That
 * constructor demands the first three fields and fills the rest with fallbacks. Encoding goes
 * through write$Self, which leaves out an optional field holding its fallback unless
 * encoder.q(descriptor) is true.
 */
package com.selnovan.engine;

import java.util.Map;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import unnamed.a30;
import unnamed.bs2;
import unnamed.cy1;
import unnamed.fn3;
import unnamed.fy0;
import unnamed.ge0;
import unnamed.ne3;
import unnamed.ol1;
import unnamed.q51;
import unnamed.qg2;
import unnamed.rs1;
import unnamed.ti0;
import unnamed.u04;
import unnamed.vv1;
import unnamed.wp3;
import unnamed.ws0;
import unnamed.x71;
import unnamed.y21;
import unnamed.z20;
import unnamed.zm3;

public final class SyncProvider {
    /**
     * Shared holder whose serializer() returns the $serializer singleton.
     */
    public static final Companion Companion = new Companion(null);
    // Serializers for the type and uses fields, created on first use.
    private static final rs1[] $childSerializers;
    private final String host;
    private final String logins;
    private final String m3uUrl;
    private final String name;
    private final String serviceKey;
    private final ProviderType type;
    private final Map<String, String> uses;

    static {
        wp3 typeSerializer = new wp3((byte) 0);
        vv1 mode = vv1.PUBLICATION;
        // Array slots follow the descriptor's element indices: slot 2 is type and slot 6 is uses.
        // The string slots stay null because string elements are handled with fn3.a in
        // childSerializers and with t/y calls when reading and writing.
        $childSerializers = new rs1[]{null, null, y21.G(mode, typeSerializer), null, null, null, y21.G(mode, new wp3((byte) 1))};
    }

    /**
     * Returns the ProviderType serializer; reached through b().
     */
    private static final KSerializer _childSerializers$_anonymous_() {
        return ProviderType.Companion.serializer();
    }

    /**
     * Builds a new cy1 around fn3.a on every call; reached through a().
     */
    private static final KSerializer _childSerializers$_anonymous_$0() {
        return new cy1(fn3.a);
    }

    public static KSerializer a() {
        return _childSerializers$_anonymous_$0();
    }

    public static KSerializer b() {
        return _childSerializers$_anonymous_();
    }

    @ti0
    public static final class $serializer implements x71 {
        public static final $serializer INSTANCE = new $serializer();

        private static final SerialDescriptor descriptor;

        static {
            // Seven elements. The boolean is true for host, m3uUrl, logins and uses, the same four
            // fields the mask constructor gives fallbacks to, and false for the three whose bits
            // it requires.
            bs2 builder = new bs2("com.selnovan.engine.SyncProvider", INSTANCE, 7);
            builder.l("serviceKey", false);
            builder.l("name", false);
            builder.l("type", false);
            builder.l("host", true);
            builder.l("m3uUrl", true);
            builder.l("logins", true);
            builder.l("uses", true);
            descriptor = builder;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Order must match the descriptor. Entries 2 and 6 are taken from $childSerializers,
            // just as deserialize and write$Self do.
            return new KSerializer[]{fn3.a, fn3.a, (KSerializer) SyncProvider.$childSerializers[2].getValue(), fn3.a, fn3.a, fn3.a, (KSerializer) SyncProvider.$childSerializers[6].getValue()};
        }

        @Override
        public final SyncProvider deserialize(Decoder decoder) {
            decoder.getClass();
            SerialDescriptor serialDescriptor = descriptor;
            z20 composite = decoder.b(serialDescriptor);
            rs1[] serializers = SyncProvider.$childSerializers;
            String serviceKey = null;
            String name = null;
            ProviderType providerType = null;
            String host = null;
            String m3uUrl = null;
            String logins = null;
            Map uses = null;
            // mask gains bit 1<<index for each element read. For example, reading serviceKey,
            // name, type and logins gives 1+2+4+32 = 39.
            boolean reading = true;
            int mask = 0;
            while (reading) {
                // The loop runs until index -1, and any index outside 0..6 throws u04.
                int index = composite.v(serialDescriptor);
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        serviceKey = composite.t(serialDescriptor, 0);
                        mask |= 1;
                        break;
                    case 1:
                        name = composite.t(serialDescriptor, 1);
                        mask |= 2;
                        break;
                    case 2:
                        providerType = (ProviderType) composite.z(serialDescriptor, 2, (KSerializer) serializers[2].getValue(), providerType);
                        mask |= 4;
                        break;
                    case 3:
                        host = composite.t(serialDescriptor, 3);
                        mask |= 8;
                        break;
                    case 4:
                        m3uUrl = composite.t(serialDescriptor, 4);
                        mask |= 16;
                        break;
                    case 5:
                        logins = composite.t(serialDescriptor, 5);
                        mask |= 32;
                        break;
                    case 6:
                        uses = (Map) composite.z(serialDescriptor, 6, (KSerializer) serializers[6].getValue(), uses);
                        mask |= 64;
                        break;
                    default:
                        throw new u04(index);
                }
            }
            // Called once the loop ends. A missing required field is not caught here but in the
            // mask constructor.
            composite.a(serialDescriptor);
            // Fields that were never read are still null at this point, and the mask constructor
            // decides which of them get replaced.
            return new SyncProvider(mask, serviceKey, name, providerType, host, m3uUrl, logins, uses, (ne3) null);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        /**
         * write$Self must run between encoder.b and output.a on the same descriptor. The untyped
         * overload below forwards here after a cast, which throws ClassCastException for any other
         * type.
         */
        public final void serialize(Encoder encoder, SyncProvider syncProvider) {
            encoder.getClass();
            syncProvider.getClass();
            SerialDescriptor serialDescriptor = descriptor;
            a30 output = encoder.b(serialDescriptor);
            SyncProvider.write$Self$Selnovan_engine(syncProvider, output, serialDescriptor);
            output.a(serialDescriptor);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return ol1.n;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            serialize(encoder, (SyncProvider) value);
        }
    }

    /**
     * serviceKey, name and type are always written. Each optional field is written when
     * encoder.q(descriptor) is true or when ol1.f does not match it against the fallback the mask
     * constructor would supply: "" for the strings and ws0.b for uses.
     */
    public static final void write$Self$Selnovan_engine(SyncProvider syncProvider, a30 output, SerialDescriptor serialDescriptor) {
        rs1[] serializers = $childSerializers;
        zm3 encoder = (zm3) output;
        encoder.y(serialDescriptor, 0, syncProvider.serviceKey);
        encoder.y(serialDescriptor, 1, syncProvider.name);
        encoder.x(serialDescriptor, 2, (KSerializer) serializers[2].getValue(), syncProvider.type);
        if (encoder.q(serialDescriptor) || !ol1.f(syncProvider.host, "")) {
            encoder.y(serialDescriptor, 3, syncProvider.host);
        }
        if (encoder.q(serialDescriptor) || !ol1.f(syncProvider.m3uUrl, "")) {
            encoder.y(serialDescriptor, 4, syncProvider.m3uUrl);
        }
        if (encoder.q(serialDescriptor) || !ol1.f(syncProvider.logins, "")) {
            encoder.y(serialDescriptor, 5, syncProvider.logins);
        }
        if (encoder.q(serialDescriptor) || !ol1.f(syncProvider.uses, ws0.b)) {
            encoder.x(serialDescriptor, 6, (KSerializer) serializers[6].getValue(), syncProvider.uses);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SyncProvider)) {
            return false;
        }
        SyncProvider syncProvider = (SyncProvider) obj;
        // All seven fields are compared: type by reference with ==, the others through ol1.f.
        if (ol1.f(this.serviceKey, syncProvider.serviceKey) && ol1.f(this.name, syncProvider.name) && this.type == syncProvider.type && ol1.f(this.host, syncProvider.host) && ol1.f(this.m3uUrl, syncProvider.m3uUrl) && ol1.f(this.logins, syncProvider.logins)) {
            return ol1.f(this.uses, syncProvider.uses);
        }
        return false;
    }

    public final String getHost() {
        return this.host;
    }

    public final String getLogins() {
        return this.logins;
    }

    public final String getM3uUrl() {
        return this.m3uUrl;
    }

    public final String getName() {
        return this.name;
    }

    public final String getServiceKey() {
        return this.serviceKey;
    }

    public final ProviderType getType() {
        return this.type;
    }

    public final Map<String, String> getUses() {
        return this.uses;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the order serviceKey, name, type, host, m3uUrl, logins, uses,
        // multiplying by 31 at each step and calling hashCode on each field directly.
        return this.uses.hashCode() + qg2.e(this.logins, qg2.e(this.m3uUrl, qg2.e(this.host, (this.type.hashCode() + qg2.e(this.name, this.serviceKey.hashCode() * 31, 31)) * 31, 31), 31), 31);
    }

    @Override
    public String toString() {
        String serviceKey = this.serviceKey;
        String name = this.name;
        ProviderType providerType = this.type;
        String host = this.host;
        String m3uUrl = this.m3uUrl;
        String logins = this.logins;
        Map<String, String> uses = this.uses;
        StringBuilder builder = fy0.m("SyncProvider(serviceKey=", serviceKey, ", name=", name, ", type=");
        builder.append(providerType);
        builder.append(", host=");
        builder.append(host);
        builder.append(", m3uUrl=");
        fy0.A(builder, m3uUrl, ", logins=", logins, ", uses=");
        builder.append(uses);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Every argument is null-checked through getClass(), which throws NullPointerException, and no
     * fallback values are applied here.
     */
    public SyncProvider(String serviceKey, String name, ProviderType type, String host, String m3uUrl, String logins, Map<String, String> uses) {
        serviceKey.getClass();
        name.getClass();
        type.getClass();
        host.getClass();
        m3uUrl.getClass();
        logins.getClass();
        uses.getClass();
        this.serviceKey = serviceKey;
        this.name = name;
        this.type = type;
        this.host = host;
        this.m3uUrl = m3uUrl;
        this.logins = logins;
        this.uses = uses;
    }

    // Used by the serializer; bits in mask mark which fields were read.
    public SyncProvider(int mask, String serviceKey, String name, ProviderType type, String host, String m3uUrl, String logins, Map uses, ne3 marker) {
        // Bits 1, 2 and 4 (serviceKey, name, type) must all be set. For mask 11 (1+2+8), 11 & 7 =
        // 3, so q51.d0 is called with the descriptor and no object is built.
        if (7 != (mask & 7)) {
            q51.d0(mask, 7, $serializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.serviceKey = serviceKey;
        this.name = name;
        this.type = type;
        // For each optional field, a clear bit means it was absent and the fallback is used, while
        // a set bit keeps the decoded value. For example, mask 39 keeps logins but sets host and
        // m3uUrl to "" and uses to ws0.b.
        if ((mask & 8) == 0) {
            this.host = "";
        } else {
            this.host = host;
        }
        if ((mask & 16) == 0) {
            this.m3uUrl = "";
        } else {
            this.m3uUrl = m3uUrl;
        }
        if ((mask & 32) == 0) {
            this.logins = "";
        } else {
            this.logins = logins;
        }
        if ((mask & 64) != 0) {
            this.uses = uses;
        } else {
            this.uses = ws0.b;
        }
    }

    /**
     * Companion(ge0) ignores its argument and delegates to the private no-argument constructor.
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
