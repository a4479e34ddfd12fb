/*
 * Encrypts and decrypts a UTF-8 string under a password, storing a random salt, a random IV and
 * the AES-GCM output together in one Base64 string. encrypt draws a fresh salt and IV from the
 * shared SecureRandom, derives the key through key and joins the parts. decrypt splits the parts
 * back out at fixed offsets and derives the key again from the stored salt, so the password is the
 * only other input it needs.
 */
package com.selnovan.engine;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Client-held AES-256-GCM. Key = PBKDF2-HMAC-SHA1(password, salt, 60k iters, 256-bit).
 * Blob layout: salt(16) | iv(12) | ciphertext+tag, Base64-encoded.
 */
public final class Vault {

    /**
     * All methods are static and there are no instance fields, so INSTANCE carries no state.
     */
    public static final Vault INSTANCE = new Vault();
    private static final SecureRandom random = new SecureRandom();

    private Vault() {}

    /**
     * The same password and salt always give the same 32-byte AES key, which is how decrypt
     * rebuilds the key from the salt stored in the blob.
     */
    private static SecretKeySpec key(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 60000, 256);
        return new SecretKeySpec(f.generateSecret(spec).getEncoded(), "AES");
    }

    /** Decrypt a Vault blob with [password]; null if the blob is malformed or the password wrong. */
    public static String decrypt(String password, String blobBase64) {
        try {
            // A blob shorter than 44 bytes cannot hold both the header and a 16-byte tag, so it
            // fails in copyOfRange or doFinal and the method returns null.
            byte[] bin = Base64.getDecoder().decode(blobBase64);
            byte[] salt = Arrays.copyOfRange(bin, 0, 16);
            byte[] iv = Arrays.copyOfRange(bin, 16, 28);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
            // doFinal also verifies the trailing 16-byte GCM tag.
            byte[] plain = cipher.doFinal(bin, 28, bin.length - 28);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypt [secretJson] with [password] into a blob.
     * Any exception, checked or not, is rethrown as it is.
     */
    public static String encrypt(String password, String secretJson) {
        try {
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            byte[] iv = new byte[12];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
            byte[] ct = cipher.doFinal(secretJson.getBytes(StandardCharsets.UTF_8));

            // copyOf puts the salt at the front and zero-fills the rest, and the two copies then
            // fill that space. A 10-byte input gives 16 + 12 + 26 = 54 bytes, or 72 Base64
            // characters.
            byte[] blob = Arrays.copyOf(salt, salt.length + iv.length + ct.length);
            System.arraycopy(iv, 0, blob, salt.length, iv.length);
            System.arraycopy(ct, 0, blob, salt.length + iv.length, ct.length);
            return Base64.getEncoder().encodeToString(blob);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable is thrown unchanged and
     * encrypt needs no throws clause. The method never returns; its RuntimeException return type
     * only lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
