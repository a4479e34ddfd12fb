package com.selnovan.engine

object ContentLanguages {
    val all: List<ContentLanguage> = listOf(
        "albanian" to "", "arabic" to "", "armenian" to "", "azerbaijani" to "",
        "bengali" to "", "bosnian" to "", "bulgarian" to "", "catalan" to "", "chinese" to "",
        "croatian" to "", "czech" to "", "danish" to "", "dutch" to "", "english" to "",
        "estonian" to "EE", "finnish" to "", "french" to "", "georgian" to "", "german" to "",
        "greek" to "", "hebrew" to "", "hindi" to "", "hungarian" to "", "indonesian" to "",
        "italian" to "", "japanese" to "", "korean" to "", "latvian" to "", "lithuanian" to "",
        "macedonian" to "", "norwegian" to "", "persian" to "", "polish" to "", "portuguese" to "",
        "romanian" to "", "russian" to "", "serbian" to "", "slovak" to "", "slovenian" to "",
        "spanish" to "", "swedish" to "", "thai" to "", "turkish" to "", "ukrainian" to "",
        "urdu" to "", "vietnamese" to "",
    ).map { (k, v) -> ContentLanguage(k, k.replaceFirstChar { it.uppercase() }, v.split(',')) }

    private val byKey = all.associateBy { it.key }

    // Additional codes per language, checked alongside the language's countries.
    private val providerCodes = mapOf(
        "english" to setOf("", "", "", ""),
        "arabic" to setOf("", "", ""),
        "spanish" to setOf("", "", ""),
        "chinese" to setOf("", ""),
        "persian" to setOf("PER", ""),
        "albanian" to setOf("", ""),
        "dutch" to setOf("", ""),
        "portuguese" to setOf("", ""),
    ) + listOf("serbian", "croatian", "bosnian", "macedonian", "slovenian")
        .associateWith { setOf("", "", "", "") }

    fun valid(keys: Set<String>) = keys.filter { byKey.containsKey(it) }.toSet()
    fun labels(keys: Set<String>) = all.filter { it.key in keys }.map { it.label }

    fun matchesCode(keys: Set<String>, code: String?): Boolean {
        val c = code?.trim()?.uppercase() ?: return false
        val ks = valid(keys)
        if (c in countriesOf(ks)) return true
        return ks.any { c in providerCodes[it].orEmpty() }
    }

    fun matchesCountry(keys: Set<String>, iso2: String?): Boolean =
        iso2 != null && iso2.trim().uppercase() in countriesOf(keys)

    fun matchesName(keys: Set<String>, title: String): Boolean {
        val n = title.lowercase()
        val ks = valid(keys)
        if (ks.any { n.contains(it) }) return true
        return ks.any {
            it in setOf("serbian", "croatian", "bosnian", "macedonian", "slovenian") &&
                (n.contains("") || n.contains("balkan"))
        }
    }

    fun countriesOf(keys: Set<String>): Set<String> = valid(keys).flatMap { byKey.getValue(it).countries }.toSet()
}
