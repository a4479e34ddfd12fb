/*
 * Resolves short tags and country words taken from titles into Country entries. A fixed list of
 * code-to-Country pairs is collapsed so that alias codes with the same name share one
 * representative. Per-instance overrides, with uppercased keys, are layered on top of that to form
 * the code lookup. Code queries go straight through that map after trimming and uppercasing. Name
 * queries over already-uppercased tokens first try a fixed word-to-code table and only then fall
 * back to a lazily built index of cleaned country names.
 */
package com.selnovan.engine

/**
 * Country-tag lookup table: the built-in defaults, with [overrides] (keys
 * uppercased) taking precedence on conflict.
 */
class CountryTable(overrides: Map<String, Country> = emptyMap()) {

    // keys stay uppercase
    private val byCode: Map<String, Country> = DEFAULTS + overrides.mapKeys { it.key.uppercase() }

    // Natural-language tokens ("Sweden") get the lowest priority when matching.
    private val byOwnName by lazy {
        // Built on first use from byCode, overrides included, keeping only entries that are not
        // regions and whose known flag is set. Each key is the name uppercased, stripped of every
        // character other than A-Z and space, then trimmed. When several values clean to the same
        // key, associateBy keeps the one iterated last; with the defaults, aliases already point
        // at one representative.
        byCode.values
            .filter { !it.isRegion && it.known }
            .associateBy { it.name.uppercase().replace(Regex("[^A-Z ]"), "").trim() }
    }

    /**
     * Keys were uppercased when byCode was built, so trimming and uppercasing here makes " usa "
     * find the same entry as "USA". Because of DEFAULTS, that entry is the representative
     * Country("US", ...), not one whose code is "USA". An unmatched code yields null.
     */
    fun fromCode(code: String): Country? = byCode[code.trim().uppercase()]

    /**
     * Uses the same normalisation as fromCode, so it is true exactly when fromCode would return
     * non-null.
     */
    fun isKnownCode(code: String): Boolean = byCode.containsKey(code.trim().uppercase())

    /** Every country this dataset knows, deduped. Regions and unknowns included. */
    fun allCountries(): List<Country> = byCode.values.distinct()

    /**
     * Looks for a known country word among the title words first; failing that,
     * returns the first country found by scanning the title words left-to-right
     * (earliest token wins). Two-word names checked before single-word within
     * each position so "United States" resolves correctly to US.
     */
    fun fromName(upperTokens: List<String>): Country? {
        // Pass 1: exact country-word tokens (common names)
        for (tok in upperTokens) {
            // Tokens are matched as given, with no trimming or case change, so callers must pass
            // them already uppercased. The first token present in NAME_WORDS ends the search, so
            // for ["LIVE", "SWEDEN", "TV"] the match is "SWEDEN" mapped to "SE".
            val code = NAME_WORDS[tok] ?: continue
            // byCode is checked first so that an override for the mapped code wins; NAME_ONLY
            // covers codes such as "ICELAND" that RAW lacks. If neither holds the code, null is
            // returned here and pass 2 is never tried.
            return byCode[code] ?: NAME_ONLY[code]
        }
        // Pass 2: two-word then one-word full-name matches
        for (i in upperTokens.indices) {
            // Pass 2 is reached only when no token appears in NAME_WORDS. The pair key uses a
            // single space, matching how byOwnName keys are cleaned; for ["NEW", "ZEALAND"] at i =
            // 0 the key "NEW ZEALAND" finds New Zealand. The bound check skips the pair lookup on
            // the last token.
            if (i + 1 < upperTokens.size) byOwnName["${upperTokens[i]} ${upperTokens[i + 1]}"]?.let { return it }
            // Tried after the pair at the same position, so a two-word name starting at position i
            // beats a one-word name at i. Both beat anything later in the list: ["TV", "JAPAN"]
            // fails both lookups at i = 0, then finds Japan at i = 1.
            byOwnName[upperTokens[i]]?.let { return it }
        }
        // Returned for an empty list or when neither pass matches.
        return null
    }

    /**
     * Companion values are created once and shared by every CountryTable. DEFAULTS reads RAW while
     * initialising, and property initialisers run in declaration order, so RAW must stay declared
     * above it.
     */
    companion object {
        // code to name, iso2 (may be null), isRegion
        private val RAW: List<Pair<String, Country>> = listOf(
            "US" to Country("US", "United States", "US"), "USA" to Country("USA", "United States", "US"),
            "UK" to Country("UK", "United Kingdom", "GB"), "GB" to Country("GB", "United Kingdom", "GB"),
            "CA" to Country("CA", "Canada", "CA"), "AU" to Country("AU", "Australia", "AU"), "NZ" to Country("NZ", "New Zealand", "NZ"),
            "DE" to Country("DE", "Germany", "DE"), "AT" to Country("AT", "Austria", "AT"), "CH" to Country("CH", "Switzerland", "CH"),
            "FR" to Country("FR", "France", "FR"), "BE" to Country("BE", "Belgium", "BE"), "NL" to Country("NL", "Netherlands", "NL"),
            "ES" to Country("ES", "Spain", "ES"), "PT" to Country("PT", "Portugal", "PT"), "IT" to Country("IT", "Italy", "IT"),
            "PL" to Country("PL", "Poland", "PL"), "CZ" to Country("CZ", "Czechia", "CZ"), "SK" to Country("SK", "Slovakia", "SK"),
            "HU" to Country("HU", "Hungary", "HU"), "RO" to Country("RO", "Romania", "RO"), "BG" to Country("BG", "Bulgaria", "BG"),
            "GR" to Country("GR", "Greece", "GR"), "TR" to Country("TR", "Turkey", "TR"), "CY" to Country("CY", "Cyprus", "CY"),
            "HR" to Country("HR", "Croatia", "HR"), "RS" to Country("RS", "Serbia", "RS"), "MK" to Country("MK", "Macedonia", "MK"),
            "AL" to Country("AL", "Albania", "AL"), "UKR" to Country("UKR", "Ukraine", "UA"), "BY" to Country("BY", "Belarus", "BY"),
            "RU" to Country("RU", "Russia", "RU"), "EST" to Country("EST", "Estonia", "EE"), "LT" to Country("LT", "Lithuania", "LT"),
            "MT" to Country("MT", "Malta", "MT"), "GE" to Country("GE", "Georgia", "GE"), "KA" to Country("KA", "Georgia", "GE"),
            "AM" to Country("AM", "Armenia", "AM"), "AZ" to Country("AZ", "Azerbaijan", "AZ"), "BR" to Country("BR", "Brazil", "BR"),
            "IS" to Country("IS", "Israel", "IL"), "IR" to Country("IR", "Iran", "IR"), "AFG" to Country("AFG", "Afghanistan", "AF"),
            "TJ" to Country("TJ", "Tajikistan", "TJ"), "KU" to Country("KU", "Kurdistan", null), "IN" to Country("IN", "India", "IN"),
            "ID" to Country("ID", "Indonesia", "ID"), "MY" to Country("MY", "Malaysia", "MY"), "SG" to Country("SG", "Singapore", "SG"),
            "TH" to Country("TH", "Thailand", "TH"), "PH" to Country("PH", "Philippines", "PH"), "JP" to Country("JP", "Japan", "JP"),
            "KO" to Country("KO", "South Korea", "KR"), "HK" to Country("HK", "Hong Kong", "HK"), "TAI" to Country("TAI", "Taiwan", "TW"),
            "TWN" to Country("TWN", "Taiwan", "TW"), "SE" to Country("SE", "Sweden", "SE"), "SWE" to Country("SWE", "Sweden", "SE"),
            "NO" to Country("NO", "Norway", "NO"), "NOR" to Country("NOR", "Norway", "NO"), "DK" to Country("DK", "Denmark", "DK"),
            "DNK" to Country("DNK", "Denmark", "DK"), "FI" to Country("FI", "Finland", "FI"), "FIN" to Country("FIN", "Finland", "FI"),
            "IE" to Country("IE", "Ireland", "IE"), "LUX" to Country("LUX", "Luxembourg", "LU"), "LV" to Country("LV", "Latvia", "LV"),
            "SI" to Country("SI", "Slovenia", "SI"), "BA" to Country("BA", "Bosnia & Herzegovina", "BA"), "ME" to Country("ME", "Montenegro", "ME"),
            "CG" to Country("CG", "Montenegro", "ME"), "ALB" to Country("ALB", "Albania", "AL"), "ARM" to Country("ARM", "Armenia", "AM"),
            "ISR" to Country("ISR", "Israel", "IL"), "SA" to Country("SA", "Saudi Arabia", "SA"), "PK" to Country("PK", "Pakistan", "PK"),
            "BAN" to Country("BAN", "Bangladesh", "BD"), "SRI" to Country("SRI", "Sri Lanka", "LK"), "NP" to Country("NP", "Nepal", "NP"),
            "VN" to Country("VN", "Vietnam", "VN"), "KH" to Country("KH", "Cambodia", "KH"), "MNG" to Country("MNG", "Mongolia", "MN"),
            "CHN" to Country("CHN", "China", "CN"), "SKR" to Country("SKR", "South Korea", "KR"), "KZ" to Country("KZ", "Kazakhstan", "KZ"),
            "UZ" to Country("UZ", "Uzbekistan", "UZ"), "TGK" to Country("TGK", "Tajikistan", "TJ"), "AF" to Country("AF", "Afghanistan", "AF"),
            "AUS" to Country("AUS", "Australia", "AU"), "UA" to Country("UA", "Ukraine", "UA"), "MXC" to Country("MXC", "Mexico", "MX"),
            "MX" to Country("MX", "Mexico", "MX"), "ARG" to Country("ARG", "Argentina", "AR"), "CO" to Country("CO", "Colombia", "CO"),
            "EC" to Country("EC", "Ecuador", "EC"), "CL" to Country("CL", "Chile", "CL"), "CHL" to Country("CHL", "Chile", "CL"),
            "UY" to Country("UY", "Uruguay", "UY"), "PA" to Country("PA", "Panama", "PA"), "CR" to Country("CR", "Costa Rica", "CR"),
            "HN" to Country("HN", "Honduras", "HN"), "GT" to Country("GT", "Guatemala", "GT"), "NIC" to Country("NIC", "Nicaragua", "NI"),
            "PR" to Country("PR", "Puerto Rico", "PR"), "NIG" to Country("NIG", "Nigeria", "NG"), "GHA" to Country("GHA", "Ghana", "GH"),
            "UGA" to Country("UGA", "Uganda", "UG"), "TZ" to Country("TZ", "Tanzania", "TZ"), "SEN" to Country("SEN", "Senegal", "SN"),
            "SOM" to Country("SOM", "Somalia", "SO"), "SO" to Country("SO", "Somalia", "SO"), "ETH" to Country("ETH", "Ethiopia", "ET"),
            "ETHO" to Country("ETHO", "Ethiopia", "ET"), "ERI" to Country("ERI", "Eritrea", "ER"), "RWA" to Country("RWA", "Rwanda", "RW"),
            "MOZ" to Country("MOZ", "Mozambique", "MZ"), "TOG" to Country("TOG", "Togo", "TG"), "GAM" to Country("GAM", "Gambia", "GM"),
            "ANG" to Country("ANG", "Angola", "AO"), "BKF" to Country("BKF", "Burkina Faso", "BF"), "TCH" to Country("TCH", "Chad", "TD"),
            "MALI" to Country("MALI", "Mali", "ML"), "CV" to Country("CV", "Cape Verde", "CV"), "BH" to Country("BH", "Bosnia & Herzegovina", "BA"),
            "SL" to Country("SL", "Slovenia", "SI"), "SU" to Country("SU", "Suriname", "SR"), "SR" to Country("SR", "Serbia", "RS"),
            "FL" to Country("FL", "Finland", "FI"), "SW" to Country("SW", "Switzerland", "CH"), "AE" to Country("AE", "United Arab Emirates", "AE"),
            "TN" to Country("TN", "Tunisia", "TN"), "MA" to Country("MA", "Morocco", "MA"), "DZ" to Country("DZ", "Algeria", "DZ"),
            "EG" to Country("EG", "Egypt", "EG"), "IQ" to Country("IQ", "Iraq", "IQ"), "KW" to Country("KW", "Kuwait", "KW"),
            "QA" to Country("QA", "Qatar", "QA"), "LB" to Country("LB", "Lebanon", "LB"), "SY" to Country("SY", "Syria", "SY"),
            "JO" to Country("JO", "Jordan", "JO"), "LY" to Country("LY", "Libya", "LY"), "SD" to Country("SD", "Sudan", "SD"),
            "YE" to Country("YE", "Yemen", "YE"), "OM" to Country("OM", "Oman", "OM"), "BAHRAIN" to Country("BAHRAIN", "Bahrain", "BH"),
            // region tags
            "EN" to Country("EN", "English", null, true), "AR" to Country("AR", "Arabic", null, true),
            "ASIA" to Country("ASIA", "Asia", null, true), "LAT" to Country("LAT", "Latin America", null, true),
            "AFR" to Country("AFR", "Africa", null, true), "CRB" to Country("CRB", "Caribbean", null, true),
            "EU" to Country("EU", "Europe", null, true), "EXYU" to Country("EXYU", "Ex-Yugoslavia", null, true),
            "HT" to Country("HT", "Haiti", "HT"), "REU" to Country("REU", "Reunion", "RE"), "DO" to Country("DO", "Dominican Republic", "DO"),
            "CN" to Country("CN", "China", "CN"),
            // more region tags
            "NA" to Country("NA", "North America", null, true), "CAR" to Country("CAR", "Caribbean", null, true),
        )

        /**
         * Every code in RAW, each mapped to the first entry carrying the same
         * name, so aliases (e.g. "US" and "USA") share one representative.
         */
        private val DEFAULTS: Map<String, Country> = RAW.associate { (code, c) ->
            val byName = RAW.firstOrNull { it.second.name == c.name }?.second ?: c
            // Each lookup scans RAW from the start for the first entry with an equal name, so
            // every alias maps to the earliest-listed Country of that name. For example, "USA"
            // maps to the "US" object, "KA" to the "GE" object and "SR" (Serbia) to the "RS"
            // object. Because "CHN" is listed before "CN", fromCode("CN") returns a Country whose
            // code is "CHN". Sharing representatives this way is also what lets allCountries()
            // drop aliases with distinct().
            code to byName
        }

        // Entries reachable only through NAME_WORDS.
        private val NAME_ONLY = mapOf(
            "ICELAND" to Country("ICELAND", "Iceland", "IS"),
        )

        // Known full-name tokens to table code. Scanned before the generic byOwnName fallback.
        private val NAME_WORDS = mapOf(
            "SWEDEN" to "SE", "NORWAY" to "NO", "DENMARK" to "DK", "FINLAND" to "FI",
            "ICELAND" to "ICELAND", "IRELAND" to "IE", "MEXICO" to "MX", "ARGENTINA" to "ARG",
            "COLOMBIA" to "CO", "MONTENEGRO" to "ME", "BULGARIA" to "BG", "SERBIA" to "RS",
            "CROATIA" to "HR", "IRAN" to "IR", "PAKISTAN" to "PK", "LUXEMBOURG" to "LUX",
            "CARIBBEAN" to "CRB", "SURINAME" to "SU", "BOSNIA" to "BH", "SLOVENIA" to "SL",
            "UAE" to "AE", "TUNISIA" to "TN", "MOROCCO" to "MA", "ALGERIA" to "DZ",
            "EGYPT" to "EG", "IRAQ" to "IQ", "KUWAIT" to "KW", "QATAR" to "QA",
            "LEBANON" to "LB", "SYRIA" to "SY", "JORDAN" to "JO", "LIBYA" to "LY",
            "SUDAN" to "SD", "YEMEN" to "YE", "OMAN" to "OM", "BAHRAIN" to "BAHRAIN",
            "FRANCE" to "FR", "GERMANY" to "DE", "ITALY" to "IT", "SPAIN" to "ES",
            "PORTUGAL" to "PT", "POLAND" to "PL", "TURKEY" to "TR", "GREECE" to "GR",
            "ROMANIA" to "RO", "CANADA" to "CA", "AUSTRALIA" to "AU", "BRAZIL" to "BR",
            "ALBANIA" to "AL", "ISRAEL" to "IS", "INDIA" to "IN", "MACEDONIA" to "MK",
            "TAIWAN" to "TAI", "BELGIUM" to "BE", "NETHERLANDS" to "NL", "AUSTRIA" to "AT",
            "SWITZERLAND" to "CH", "UKRAINE" to "UKR", "RUSSIA" to "RU",
        )
    }
}
