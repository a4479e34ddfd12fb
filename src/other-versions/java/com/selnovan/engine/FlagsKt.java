/*
 * Turns a Country into an emoji string. A two-letter upper-case ISO code becomes a pair of
 * regional indicator symbols. Otherwise a fixed set of exact region names map to one symbol or a
 * pair, and anything else gives null.
 */
package com.selnovan.engine;

/** Emoji flags for countries, and globes or flags for the regions that have one. */
public abstract class FlagsKt {
    // Regional indicator symbol for the letter A.
    private static final int REGIONAL_INDICATOR_A = 0x1F1E6;

    public static final String getFlagEmoji(Country country) {
        String iso2 = country.getIso2();
        if (iso2 != null && iso2.length() == 2 && isAsciiUpper(iso2)) {
            // Each letter is offset from A onto the indicator block: for FR, F gives 0x1F1E6 + 5
            // and R gives 0x1F1E6 + 17. Both lie above U+FFFF, so each becomes a surrogate pair.
            String char0 = codePointToString((iso2.charAt(0) - 65) + REGIONAL_INDICATOR_A);
            String char1 = codePointToString((iso2.charAt(1) - 65) + REGIONAL_INDICATOR_A);
            return char0 + char1;
        }

        return switch (country.getName()) {
            case "English", "Ex-Yugoslavia", "Arabic" -> codePointToString(0x1F310);
            case "North America", "Latin America" -> codePointToString(0x1F30E);
            case "Asia" -> codePointToString(0x1F30F);
            // These are the indicators at offsets 4 and 20 from A, which are the letters E and U.
            case "Europe" -> codePointToString(0x1F1EA) + codePointToString(0x1F1FA);
            case "Africa" -> codePointToString(0x1F30D);
            case "Caribbean" -> codePointToString(0x1F334);
            default -> null;
        };
    }

    private static boolean isAsciiUpper(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 'A' || c > 'Z') {
                return false;
            }
        }
        return true;
    }

    private static String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }
}
