/*
 * Splits a raw IPTV channel name into a clean display name, an optional country code, a best
 * quality and a set of extra tags. clean cuts off one leading prefix (pipe form, else symbol
 * separator, else a bracket or colon form vetted against the CountryTable), reads quality from
 * that prefix, strips quality and codec tags from the rest, tidies the edges, and finally drops
 * non-Latin halves of bilingual names.
 */
package com.selnovan.engine;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

import unnamed.CharFunctions;
import unnamed.CollectionFunctions;
import unnamed.MatchGroupList;
import unnamed.RegexFlag;
import unnamed.RegexMatch;
import unnamed.RegexPattern;
import unnamed.SetFunctions;
import unnamed.StringFunctions;
import unnamed.StringHelpers;
import unnamed.ValueHolder;

/**
 * Splits a raw IPTV channel name `"UK| Sky Sports 1 FHD"` into a country prefix
 * and a clean name.
 */
public final class NameCleaner {

    /**
     * Consulted only to accept bracket or colon prefixes and to cut a multi-word symbol prefix
     * down to its first word.
     */
    private final CountryTable countries;

    public NameCleaner(CountryTable countries) {
        this.countries = countries;
    }

    // ---- precompiled patterns ----

    private final RegexPattern tagRegex = new RegexPattern(
            "(?<![\\p{L}\\p{N}])(RAW|FHD|UHD|HD|SD|LQ|4K\\+?|8K\\+?|HEVC|H\\.?265|H\\.?264|(?:50|60)\\s?FPS|VIP)(?![\\p{L}\\p{N}])",
            RegexFlag.IGNORE_CASE);

    /** Group 1 = optional country prefix; group 2 = quality tag (full match). */
    private final RegexPattern qualityPrefix = new RegexPattern("^(?:([A-Z]{2,5})[-\\s]*)?(4K|8K|UHD|FHD|HD|SD)$");

    /**
     * A short leading token, at most 19 characters taken lazily, followed by symbols such as ★ or
     * »; "UK ★ Sky News" gives "UK".
     */
    private final RegexPattern symbolPrefix = new RegexPattern(
            "^\\s*([\\p{L}\\p{N}][\\p{L}\\p{N} ./&+-]{0,18}?)\\s*[\\p{So}\\p{Sk}\\u2022\\u00B7\\u00BB\\u203A]+\\s*");

    /**
     * Optional leading pipe, 1 to 10 non-pipe characters, then a pipe: "|UK| Sky" and "DE | Das
     * Erste" both yield the country text.
     */
    private final RegexPattern pipePrefix = new RegexPattern("^\\s*\\|?\\s*([^|\\n]{1,10}?)\\s*\\|\\s*");

    private final RegexPattern bracketPrefix = new RegexPattern("^\\s*[\\[(]\\s*([A-Za-z]{2,5})\\s*[\\])]\\s*");

    /**
     * Needs a space after the colon, so "FR: TF1" matches but "FR:TF1" or "12:30" does not.
     */
    private final RegexPattern colonPrefix = new RegexPattern("^\\s*([A-Za-z]{2,5})\\s*:\\s+");

    private final RegexPattern emptyBrackets = new RegexPattern("[\\[(]\\s*[\\])]");

    private final RegexPattern spaces = new RegexPattern("\\s+");

    /**
     * Trace for "UK| Sky Sports 1 FHD": the pipe prefix gives country "UK" and leaves "Sky Sports
     * 1 FHD", the tag pass takes FHD as quality and removes it, and the name ends as "Sky Sports
     * 1". NFKC first folds forms like full-width "ＦＨＤ" to "FHD" so the patterns can match.
     */
    public CleanName clean(String original) {
        // 1) prepare
        String s = StringFunctions.trim(Normalizer.normalize(original, Normalizer.Form.NFKC)).toString();

        // 2) prefix detection
        RegexMatch barM = RegexPattern.find(pipePrefix, s);
        // The symbol form is tried only when no pipe prefix matched, so a pipe prefix wins.
        RegexMatch symM = (barM == null) ? RegexPattern.find(symbolPrefix, s) : null;

        String country = null;
        String prefixToken = null;
        if (barM != null) {
            // |UK| | Sky Sports 1 HD — a title NEVER starts with `|`.
            String rawTok = StringFunctions.trim((String) ((MatchGroupList) barM.groupValues()).get(1)).toString()
                    .toUpperCase(Locale.ROOT);
            prefixToken = rawTok;
            country = prefixToken;
            if (country.length() == 0) country = null;
            s = s.substring(barM.range().last + 1);
        } else if (symM != null) {
            String raw = StringFunctions.trim((String) ((MatchGroupList) symM.groupValues()).get(1)).toString()
                    .toUpperCase(Locale.ROOT);
            // A known country code as the first word stands alone.
            String firstWord = StringFunctions.substringBefore(raw, ' ');
            // For "UK SPORT ➤ Sky" the token becomes "UK" if UK is a known code; otherwise the
            // whole token is kept.
            if (!firstWord.equals(raw) && countries.isKnownCode(firstWord)) raw = firstWord;
            prefixToken = raw;
            country = raw.length() == 0 ? null : raw;
            s = s.substring(symM.range().last + 1);
        } else {
            RegexMatch bracketM = RegexPattern.find(bracketPrefix, s);
            RegexMatch colonM = RegexPattern.find(colonPrefix, s);
            // A bracket prefix is preferred over a colon one, and either is used only when it is a
            // known country code.
            RegexMatch prefM = bracketM != null ? bracketM : colonM;
            if (prefM != null && countries.isKnownCode((String) ((MatchGroupList) prefM.groupValues()).get(1))) {
                prefixToken = ((String) ((MatchGroupList) prefM.groupValues()).get(1)).toUpperCase(Locale.ROOT);
                country = prefixToken;
                s = s.substring(prefM.range().last + 1);
            }
        }

        // 3) quality from the prefix token alone.
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        // Lambdas can capture only effectively final locals, so the running best quality lives in
        // a mutable holder.
        ValueHolder qualityRef = new ValueHolder();
        if (country != null) {
            // A prefix like "UK FHD" splits into country "UK" and quality FHD; a bare "FHD" leaves
            // group 1 empty and clears the country; "UK" alone does not match and stays the
            // country.
            RegexMatch pm = qualityPrefix.matchEntire(prefixToken);
            if (pm != null) {
                qualityRef.value = qualityOf((String) ((MatchGroupList) pm.groupValues()).get(2));
                String g1 = (String) ((MatchGroupList) pm.groupValues()).get(1);
                country = g1.length() != 0 ? g1 : null;
            }
        }

        // 4) extract tags from the remainder.
        String result = tagRegex.replaceMatches(m -> {
            // Tags are uppercased, spaces and dots removed and a trailing plus dropped, so "h.265"
            // gives "H265" and "4K+" gives "4K"; the lookarounds keep "HDTV" whole.
            String tag = ((String) ((MatchGroupList) ((RegexMatch) m).groupValues()).get(1)).toUpperCase(Locale.ROOT);
            tag = StringHelpers.replace(tag, " ", "");
            tag = StringHelpers.replace(tag, ".", "");
            if (StringFunctions.endsWith(tag, "+")) {
                tag = tag.substring(0, tag.length() - "+".length());
            }
            tags.add(tag);
            qualityRef.value = best((Quality) qualityRef.value, qualityOf(tag));
            return "";
        }, s);
        // Quality words are already carried by the quality value, so only extras like HEVC, H265
        // or VIP remain.
        tags.removeAll(SetFunctions.setOf(new String[]{"FHD", "UHD", "HD", "SD", "LQ", "4K", "8K"}));

        // 5) whitespace normalisation + trim of dangling separators.
        result = emptyBrackets.replace(result, "");
        result = spaces.replace(result, " ");
        result = StringFunctions.trim(result).toString();
        result = StringFunctions.trimChars(result, '-', '|', ':', '/', ' ');
        result = StringFunctions.trim(result).toString();

        // drop trailing whitespace, ':' and other symbols
        int end = result.length();
        while (end > 0) {
            char c = result.charAt(end - 1);
            // A trailing ':' goes too, unlike at the start; OTHER_SYMBOL covers marks such as ★ or
            // ✓.
            if (!CharFunctions.isWhitespace(c) && c != ':' && Character.getType(c) != Character.OTHER_SYMBOL) break;
            end--;
        }
        result = StringFunctions.trim(result.substring(0, end)).toString();

        // drop leading whitespace and other symbols
        int start = 0;
        while (start < result.length()) {
            char c = result.charAt(start);
            if (!CharFunctions.isWhitespace(c) && Character.getType(c) != Character.OTHER_SYMBOL) break;
            start++;
        }
        result = StringFunctions.trim(result.substring(start)).toString();
        result = collapseBilingual(result);

        return new CleanName(result, country, (Quality) qualityRef.value, tags);
    }

    /** The better of two qualities (lower ordinal wins); null counts as unknown. */
    private Quality best(Quality a, Quality b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.ordinal() > b.ordinal() ? b : a;
    }

    /**
     * When a name is split by "/" into parts that are each either purely Latin or
     * contain non-Latin letters, and both kinds occur, only the Latin parts are kept.
     */
    private String collapseBilingual(String s) {
        // "Первый канал / Channel One" returns "Channel One"; the kept Latin parts are rejoined
        // with a bare "/", so spaces around it are lost.
        if (!StringFunctions.contains(s, '/')) return s;
        Iterable<String> partsSeq = StringFunctions.split(s, new char[]{'/'});
        ArrayList<String> parts = new ArrayList<String>();
        for (String t : partsSeq) parts.add(StringFunctions.trim(t).toString());
        if (parts.size() < 2) return s;
        boolean anyEmpty = false;
        for (String it : parts) if (it.length() == 0) { anyEmpty = true; break; }
        if (anyEmpty) return s;
        ArrayList<String> latinGroup = new ArrayList<String>();
        for (String q : parts) if (isLatin(q)) latinGroup.add(q);
        ArrayList<String> foreignGroup = new ArrayList<String>();
        for (String q : parts) if (!isLatin(q) && isForeign(q)) foreignGroup.add(q);
        if (latinGroup.isEmpty() || foreignGroup.isEmpty()) return s;
        // In "Sky / 24 / Небо" the letterless "24" is neither Latin nor foreign, so the counts
        // differ and the name is kept.
        if (latinGroup.size() + foreignGroup.size() != parts.size()) return s;
        return CollectionFunctions.joinToString(latinGroup, "/", null, null, null, 62);
    }

    private static boolean isLatin(String s) {
        CharSequence l = letters(s);
        if (l.length() == 0) return false;
        for (int i = 0; i < l.length(); i++) {
            if (Character.UnicodeScript.of(l.charAt(i)) != Character.UnicodeScript.LATIN) return false;
        }
        return true;
    }

    /**
     * True when any letter is non-Latin, so "Канал 1 HD" counts as foreign.
     */
    private static boolean isForeign(String s) {
        CharSequence l = letters(s);
        for (int i = 0; i < l.length(); i++) {
            if (Character.UnicodeScript.of(l.charAt(i)) != Character.UnicodeScript.LATIN) return true;
        }
        return false;
    }

    private static String letters(String s) {
        StringBuilder sb = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 4K and 8K fold into UHD and LQ into SD; any other tag gives null.
     */
    private Quality qualityOf(String raw) {
        switch (raw) {
            case "4K":
            case "8K":
            case "UHD":
                return Quality.UHD;
            case "FHD":
                return Quality.FHD;
            case "HD":
                return Quality.HD;
            case "SD":
            case "LQ":
                return Quality.SD;
            default:
                return null;
        }
    }
}
