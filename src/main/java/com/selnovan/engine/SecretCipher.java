/*
 * Declares a string cipher contract with one encrypt and one decrypt operation.
 */
package com.selnovan.engine;

public interface SecretCipher {
    String decrypt(String str);

    String encrypt(String str);
}
