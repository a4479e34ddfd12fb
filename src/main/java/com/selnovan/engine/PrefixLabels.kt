package com.selnovan.engine

/**
 * Name prefixes that are labels rather than places: content types
 * (sports competitions, music, pay-per-view) and networks, services
 * and other markers. Such a prefix must not be treated as a country.
 */
object PrefixLabels {
    /**
     * Matched after uppercasing, so entries must stay upper-case.
     */
    private val networks = setOf(
        "PRIME", "NEXT", "TV", "STC", "YP", "VIX", "JOYN", "MO", "TUBI",
        "GOLD", "VO", "SKY", "LIVE", "ONE", "ENF", "HT", "VD", "WOW",
        "OSN", "RD", "VZ", "MYHD", "GOBX", "CABO", "BLUE",
        "PLAY", "BEE", "HINDI", "TAMIL", "ASSAM", "ODIA", "TY",
        "GEN", "CON", "LSV",
        "TF", "TRI",
        "ENDED", "END",
    )

    /**
     * Keys must be upper-case, because typeOf and isNotAPlace uppercase the code before lookup.
     */
    private val types: Map<String, ContentType> = mapOf(
        "MG" to ContentType.SPORTS, "WC" to ContentType.SPORTS,
        "SF" to ContentType.SPORTS, "NFL" to ContentType.SPORTS,
        "NHL" to ContentType.SPORTS, "MLB" to ContentType.SPORTS,
        "EPL" to ContentType.SPORTS, "LIGA" to ContentType.SPORTS,
        "SPFL" to ContentType.SPORTS, "UEFA" to ContentType.SPORTS,
        "UFC" to ContentType.SPORTS, "CHAMP" to ContentType.SPORTS,
        "MU" to ContentType.MUSIC, "MUSIC" to ContentType.MUSIC,
        "PPV" to ContentType.EVENT,
    )

    /** The content type a not-a-place label proves, when it proves one. */
    fun typeOf(code: String?): ContentType? = code?.let { types[it.uppercase()] }

    /**
     * A null code is not a label, so it may still be treated as a place.
     */
    fun isNotAPlace(code: String?): Boolean {
        val upper = code?.uppercase() ?: return false
        return upper in types || upper in networks
    }
}
