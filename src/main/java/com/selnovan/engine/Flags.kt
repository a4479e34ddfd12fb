/*
 * Derives a flag emoji for a Country from its two-letter code using regional-indicator symbols, or
 * falls back to a fixed symbol for known region names; getFlagEmoji returns the same value as a
 * method call.
 */
package com.selnovan.engine

/** Maps a [Country] to a flag emoji, using its ISO-3166 code when known. */
val Country.flagEmoji: String?
    get() {
        iso2?.let { code ->
            if (code.length == 2 && code.all { it in 'A'..'Z' }) {
                // Each letter is shifted into the regional indicator block, so "FR" becomes
                // U+1F1EB U+1F1F7, which renders as one flag.
                val first = Character.codePointAt(code, 0) - 'A'.code + 0x1F1E6
                val second = Character.codePointAt(code, 1) - 'A'.code + 0x1F1E6
                return codePointToString(first) + codePointToString(second)
            }
        }
        // Reached when iso2 is null or is not two uppercase ASCII letters; unmatched names yield
        // null.
        return when (name) {
            "Europe" -> codePointToString(0x1F1EA) + codePointToString(0x1F1FA)
            "Arabic" -> codePointToString(0x1F310)
            "Asia" -> codePointToString(0x1F30F)
            "Africa" -> codePointToString(0x1F30D)
            "Latin America" -> codePointToString(0x1F30E)
            "North America" -> codePointToString(0x1F30E)
            "English" -> codePointToString(0x1F310)
            "Ex-Yugoslavia" -> codePointToString(0x1F310)
            "Caribbean" -> codePointToString(0x1F334)
            else -> null
        }
    }

/** The flag in the call form the screens use. */
@JvmName("flagEmojiOf")
fun Country.getFlagEmoji(): String? = flagEmoji

private fun codePointToString(codePoint: Int): String =
    String(Character.toChars(codePoint))
