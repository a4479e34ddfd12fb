/*
 * Derives PIN hashes and salts as lowercase hex strings. hash chains SHA-256 5000 times over
 * "salt:pin" and returns 64 hex characters. newSalt returns 16 SecureRandom bytes as 32 hex
 * characters, meant to be passed back to hash.
 */
package com.selnovan.engine;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import unnamed.Encodings;

public final class PinLock {
    public static final PinLock INSTANCE = new PinLock();

    private PinLock() {
    }

    private static CharSequence hexOfHashByte(byte b) {
        // With %02x on a Byte, Java formats the unsigned value in two digits, so -1 becomes "ff"
        // and 10 becomes "0a".
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    private static CharSequence hexOfSaltByte(byte b) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    public final String hash(String pin, String saltHex) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            // The salt hex and the PIN are joined with ':' before the first digest.
            byte[] h = (saltHex + ":" + pin).getBytes(Encodings.DEFAULT);
            int n = 0;
            // Exactly 5000 chained digests. Changing this count or the input format changes every
            // result, so earlier stored hashes would no longer match.
            while (n < 5000) {
                n++;
                h = d.digest(h);
            }
            StringBuilder builder = new StringBuilder();
            builder.append("");
            int count = 0;
            // A SHA-256 digest has 32 bytes, so the result is 64 characters.
            for (byte b : h) {
                if (++count > 1) {
                    builder.append("");
                }
                builder.append(hexOfHashByte(b));
            }
            builder.append("");
            return builder.toString();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final String newSalt() {
        try {
            // 16 bytes give a 32-character hex salt.
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder builder = new StringBuilder();
            builder.append("");
            int count = 0;
            for (byte value : b) {
                if (++count > 1) {
                    builder.append("");
                }
                builder.append(hexOfSaltByte(value));
            }
            builder.append("");
            return builder.toString();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
