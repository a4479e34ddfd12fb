/*
 * Maps language keys to country codes and extra codes, then tests codes, ISO country codes and
 * titles against a set of selected keys. Each public check first drops unknown keys through valid,
 * so selections holding stale keys still work. countriesOf unions the countries of the remaining
 * keys, and matchesCode also accepts the extra codes.
 */
package com.selnovan.engine

object ContentLanguages {
    /**
     * The label is the key with its first letter uppercased, so "english" becomes "English"; the
     * comma list is split into codes, giving "dutch" the list NL, BE.
     */
    val all: List<ContentLanguage> = listOf(
        "albanian" to "AL,XK", "arabic" to "SA,AE,EG,MA,DZ,TN,IQ,JO,LB,KW,QA,BH,OM,SY,LY,SD,YE,PS", "armenian" to "AM", "azerbaijani" to "AZ",
        "bengali" to "BD", "bosnian" to "BA", "bulgarian" to "BG", "catalan" to "AD", "chinese" to "CN,TW,HK",
        "croatian" to "HR", "czech" to "CZ", "danish" to "DK", "dutch" to "NL,BE", "english" to "GB,US,CA,AU,IE,NZ",
        "estonian" to "EE", "finnish" to "FI", "french" to "FR,BE,CH,LU", "georgian" to "GE", "german" to "DE,AT,CH",
        "greek" to "GR,CY", "hebrew" to "IL", "hindi" to "IN", "hungarian" to "HU", "indonesian" to "ID",
        "italian" to "IT", "japanese" to "JP", "korean" to "KR", "latvian" to "LV", "lithuanian" to "LT",
        "macedonian" to "MK", "norwegian" to "NO", "persian" to "IR", "polish" to "PL", "portuguese" to "PT,BR",
        "romanian" to "RO,MD", "russian" to "RU", "serbian" to "RS,ME", "slovak" to "SK", "slovenian" to "SI",
        "spanish" to "ES,MX,AR,CO,CL,PE", "swedish" to "SE", "thai" to "TH", "turkish" to "TR", "ukrainian" to "UA",
        "urdu" to "PK", "vietnamese" to "VN",
    ).map { (k, v) -> ContentLanguage(k, k.replaceFirstChar { it.uppercase() }, v.split(',')) }

    private val byKey = all.associateBy { it.key }

    // Additional codes per language, checked alongside the language's countries.
    private val providerCodes = mapOf(
        "english" to setOf("EN", "ENG", "UK", "USA"),
        "arabic" to setOf("AR", "ARA", "ARAB"),
        "spanish" to setOf("SP", "ESP", "LAT"),
        "chinese" to setOf("ZH", "CHN"),
        "persian" to setOf("PER", "FA"),
        "albanian" to setOf("ALB", "SQ"),
        "dutch" to setOf("NED", "HOL"),
        "portuguese" to setOf("POR", "BRA"),
    ) + listOf("serbian", "croatian", "bosnian", "macedonian", "slovenian")
        .associateWith { setOf("EXYU", "EX-YU", "YU", "BALKAN") }

    /**
     * Keeps only keys found in byKey; an empty or all-unknown set yields an empty set, and then
     * every matcher returns false.
     */
    fun valid(keys: Set<String>) = keys.filter { byKey.containsKey(it) }.toSet()
    /**
     * Labels follow the order of all, not the order of keys.
     */
    fun labels(keys: Set<String>) = all.filter { it.key in keys }.map { it.label }

    fun matchesCode(keys: Set<String>, code: String?): Boolean {
        // Trimming and uppercasing make " eng " match english through its extra codes; a null code
        // never matches.
        val c = code?.trim()?.uppercase() ?: return false
        val ks = valid(keys)
        if (c in countriesOf(ks)) return true
        return ks.any { c in providerCodes[it].orEmpty() }
    }

    /**
     * Only country codes count here, so "gb" matches english while "ENG" does not.
     */
    fun matchesCountry(keys: Set<String>, iso2: String?): Boolean =
        iso2 != null && iso2.trim().uppercase() in countriesOf(keys)

    /**
     * A substring test on the lowercased title, so "Polish TV" matches polish; for the listed
     * Balkan keys, any title containing "yu" or "balkan" also matches.
     */
    fun matchesName(keys: Set<String>, title: String): Boolean {
        val n = title.lowercase()
        val ks = valid(keys)
        if (ks.any { n.contains(it) }) return true
        return ks.any {
            it in setOf("serbian", "croatian", "bosnian", "macedonian", "slovenian") &&
                (n.contains("yu") || n.contains("balkan"))
        }
    }

    /**
     * Countries shared by languages, such as CH for french and german, appear once.
     */
    fun countriesOf(keys: Set<String>): Set<String> = valid(keys).flatMap { byKey.getValue(it).countries }.toSet()
}
