package com.selnovan.engine

import java.security.Provider

/** Supplies the MD4 digest NTLM needs, from Bouncy Castle, where the platform has none. */
@Suppress("DEPRECATION")
class Md4Provider : Provider("SelnovanMd4", 1.0, "MD4 for NTLM") {
    init {
        put("MessageDigest.MD4", org.bouncycastle.jcajce.provider.digest.MD4.Digest::class.java.name)
    }
}
