/*
 * Joins username and password with a colon, encodes the text as UTF-8 and returns it
 * Base64-encoded for a Basic authorization header.
 */
package com.selnovan.engine;

import unnamed.Base64Codec;
import unnamed.TextCharsets;

public abstract class NetSharesKt {

    /** base64("user:pass") for an HTTP `Authorization: Basic` header. */
    public static String basicValue(String username, String password) {
        return Base64Codec.encodeToString(Base64Codec.DEFAULT,
                (username + ":" + password).getBytes(TextCharsets.UTF_8));
    }
}
