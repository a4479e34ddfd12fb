/*
 * Implements SecretCipher with AES-GCM under one key held by the Android keystore: key looks the
 * key up and creates it on first use, and both encrypt and decrypt go through it. encrypt lets the
 * cipher choose the IV and stores it in front of the output, and decrypt reads those 12 bytes back
 * as the IV. Any failure inside either operation comes back as null, but a null argument throws
 * before the try.
 */
package com.selnovan.player;

import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import com.selnovan.engine.SecretCipher;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

/**
 * Secrets are encrypted with a key kept in the Android keystore under "selnovan-secrets". Blob layout
 * is iv(12) | ciphertext+tag, Base64 without line wrapping.
 */
public final class KeystoreCipher implements SecretCipher {
    public static final KeystoreCipher INSTANCE = new KeystoreCipher();

    private KeystoreCipher() {}

    private final SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before getKey can be used; the keystore takes no load
        // parameter.
        ks.load((KeyStore.LoadStoreParameter)null);
        Key existing = ks.getKey("selnovan-secrets", null);
        // If the alias is missing, or its entry is not a SecretKey, the code falls through and
        // generates a new key under the same alias.
        SecretKey secretKey = existing instanceof SecretKey ? (SecretKey)existing : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator gen = KeyGenerator.getInstance(
            "AES", "AndroidKeyStore");
        gen.init(
            new KeyGenParameterSpec.Builder("selnovan-secrets", 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .build());
        SecretKey generatedKey = gen.generateKey();
        generatedKey.getClass();
        return generatedKey;
    }

    @Override
    public String decrypt(String blobBase64) {
        // getClass serves only as a null check. A null argument throws NullPointerException
        // outside the try, so it is not turned into null.
        blobBase64.getClass();
        Object result;
        try {
            byte[] data = Base64.decode(blobBase64, 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey keyObject = key();
            data.getClass();
            // The first 12 bytes are the IV that encrypt wrote. The 128-bit tag length matches the
            // tag that doFinal then checks over the remaining bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyObject, new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
            byte[] plaintext = cipher.doFinal(data, 12, data.length - 12);
            plaintext.getClass();
            Charset charset = Charsets.UTF_8;
            result = new String(plaintext, charset);
        }
        catch (Throwable th) {
            // Any Throwable is wrapped as a Result.Failure, whether from a tag mismatch, bad
            // Base64 or a keystore error, and the return maps it to null.
            result = new Result.Failure(th);
        }
        return (String)((result instanceof Result.Failure) ? null : result);
    }

    @Override
    public String encrypt(String json) {
        json.getClass();
        Object result;
        try {
            Cipher cipher = Cipher.getInstance(
                "AES/GCM/NoPadding");
            // No IV is passed in, so the provider picks one. getIV reads it back so it can be
            // stored in the blob, because decrypt has no other way to get it.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            iv.getClass();
            byte[] cipherText = json.getBytes(Charsets.UTF_8);
            cipherText.getClass();
            byte[] doFinal = cipher.doFinal(cipherText);
            doFinal.getClass();
            // ArraysKt.plus joins the IV and then the ciphertext with its tag. Flag 2 gives the
            // unwrapped Base64 that the layout note describes.
            result = Base64.encodeToString(ArraysKt.plus(iv, doFinal), 2);
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        if (result instanceof Result.Failure) {
            result = null;
        }
        return (String) result;
    }
}
