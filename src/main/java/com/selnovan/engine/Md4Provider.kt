package com.selnovan.engine

import java.security.Provider

/** Supplies the MD4 digest NTLM needs and the AES-CMAC that SMB 3 signing needs, from Bouncy Castle, where the platform has none. */
@Suppress("DEPRECATION")
class Md4Provider : Provider("SelnovanMd4", 1.0, "MD4 for NTLM") {
    init {
        put("MessageDigest.MD4", org.bouncycastle.jcajce.provider.digest.MD4.Digest::class.java.name)
        put("Mac.AESCMAC", org.bouncycastle.jcajce.provider.symmetric.AES.AESCMAC::class.java.name)
    }
}
