/*
 * Holds an optional user info and server info, and converts them to and from a structure with the
 * elements user_info at index 0 and server_info at index 1. deserialize reads elements in any
 * order until the decoder signals the end, and records in a bitmask which ones appeared. The
 * four-argument constructor then turns any element that did not appear into null. Serializing goes
 * through write$Self, which leaves out a null element unless the encoder asks for defaults to be
 * written.
 */
package com.selnovan.engine;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import unnamed.ConstructorMarker;
import unnamed.GeneratedDescriptor;
import unnamed.KotlinSupport;
import unnamed.PluginSerializer;
import unnamed.SerializationMarker;
import unnamed.StructureDecoder;
import unnamed.StructureEncoder;
import unnamed.Synthesized;
import unnamed.UnknownIndexException;

/**
 * Optional user and server info, serialized as `user_info` and `server_info`.
 */
final class XAuth {
    /**
     * Companion.serializer hands out the single shared $serializer instance.
     */
    public static final Companion Companion = new Companion(null);
    private final XUserInfo userInfo;
    private final XServerInfo serverInfo;

    public final XUserInfo getUserInfo() { return this.userInfo; }
    public final XServerInfo getServerInfo() { return this.serverInfo; }

    public static final void write$Self$Selnovan_engine(final XAuth self, final StructureEncoder output, final SerialDescriptor serialDesc) {
        // Null counts as the default here. A null field is left out of the output unless
        // encodesDefaults is true, and a non-null field is always written.
        if (output.encodesDefaults(serialDesc) || self.userInfo != null) {
            output.encodeNullableElement(serialDesc, 0, XUserInfo.$serializer.INSTANCE, self.userInfo);
        }
        if (output.encodesDefaults(serialDesc) || self.serverInfo != null) {
            output.encodeNullableElement(serialDesc, 1, XServerInfo.$serializer.INSTANCE, self.serverInfo);
        }
    }

    public static final class Companion {
        public final KSerializer serializer() { return $serializer.INSTANCE; }

        private Companion() {
        }

        public Companion(ConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Bit 0 of seen0 decides userInfo and bit 1 decides serverInfo; a clear bit discards the
     * argument and stores null. For example, seen0 = 2 keeps serverInfo and sets userInfo to null.
     */
    public XAuth(int seen0, XUserInfo userInfo, XServerInfo serverInfo, SerializationMarker serializationConstructorMarker) {
        if ((seen0 & 1) == 0) {
            this.userInfo = null;
        } else {
            this.userInfo = userInfo;
        }
        if ((seen0 & 2) == 0) {
            this.serverInfo = null;
        } else {
            this.serverInfo = serverInfo;
        }
    }

    @Synthesized
    public static final class $serializer implements PluginSerializer {
        public static final $serializer INSTANCE = new $serializer();

        private static final SerialDescriptor descriptor;

        private $serializer() {
        }

        static {
            GeneratedDescriptor generated = new GeneratedDescriptor("com.selnovan.engine.XAuth", INSTANCE, 2);
            // The order of elements fixes the indices 0 and 1 that deserialize, write$Self and
            // childSerializers all use.
            generated.addElement("user_info", true);
            generated.addElement("server_info", true);
            descriptor = generated;
        }

        @Override
        public final KSerializer[] childSerializers() {
            // The entries line up with the element indices and are wrapped as nullable, because
            // either value may be null.
            return new KSerializer[] { KotlinSupport.nullable(XUserInfo.$serializer.INSTANCE), KotlinSupport.nullable(XServerInfo.$serializer.INSTANCE) };
        }

        @Override
        public final KSerializer[] typeParametersSerializers() {
            return KotlinSupport.EMPTY_SERIALIZERS;
        }

        @Override
        public final XAuth deserialize(final Decoder decoder) {
            decoder.getClass();
            final SerialDescriptor descriptor = $serializer.descriptor;
            final StructureDecoder input = decoder.beginStructure(descriptor);
            boolean decoding = true;
            int seen1 = 0;
            XUserInfo userInfo = null;
            XServerInfo serverInfo = null;
            while (decoding) {
                final int index = input.decodeElementIndex(descriptor);
                // A result of -1 from decodeElementIndex ends the loop. Any index other than 0, 1
                // or -1 throws UnknownIndexException.
                if (index == -1) {
                    decoding = false;
                    continue;
                }
                if (index == 0) {
                    // The current value is passed in as the previous one, and setting the same bit
                    // twice changes nothing. A repeated element therefore keeps its later decoded
                    // value.
                    userInfo = (XUserInfo) input.decodeNullableElement($serializer.descriptor, 0, XUserInfo.$serializer.INSTANCE, userInfo);
                    seen1 |= 1;
                } else if (index == 1) {
                    serverInfo = (XServerInfo) input.decodeNullableElement($serializer.descriptor, 1, XServerInfo.$serializer.INSTANCE, serverInfo);
                    seen1 |= 2;
                } else {
                    throw new UnknownIndexException(index);
                }
            }
            // endStructure closes what beginStructure opened, and it runs before the object is
            // built.
            input.endStructure($serializer.descriptor);
            return new XAuth(seen1, userInfo, serverInfo, (SerializationMarker) null);
        }

        public final void serialize(final Encoder encoder, final XAuth value) {
            encoder.getClass();
            // getClass acts as a null check, so a null encoder or value throws
            // NullPointerException before anything is written.
            value.getClass();
            final SerialDescriptor descriptor = $serializer.descriptor;
            final StructureEncoder output = encoder.beginStructure(descriptor);
            XAuth.write$Self$Selnovan_engine(value, output, $serializer.descriptor);
            output.endStructure($serializer.descriptor);
        }

        /**
         * The untyped overload casts its argument, so a value that is not an XAuth throws
         * ClassCastException.
         */
        @Override
        public void serialize(final Encoder encoder, final Object value) {
            serialize(encoder, (XAuth) value);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }
    }
}
