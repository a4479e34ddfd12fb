package com.selnovan.engine

/**
 * Converts provider-scoped keys (`providerId:rest`) into a portable form
 * keyed by the provider's service key (`serviceKey|rest`) and back, so a
 * reference can move to a device where the provider has a different id.
 */
object PortableKeys {
    fun toPortable(key: String, providers: List<ProviderConfig>): String? {
        // A key with no ':' is taken as a whole id with an empty rest.
        val id = key.substringBefore(':')
        val remote = key.substringAfter(':', "")
        val serviceKey = providers.find { it.id == id }?.serviceKey
            ?.takeIf { it.isNotEmpty() } ?: return null
        return "$serviceKey|$remote"
    }

    fun fromPortable(portable: String, providers: List<ProviderConfig>): String? {
        val serviceKey = portable.substringBefore('|')
        val remote = portable.substringAfter('|', "")
        // The first provider with this service key wins. For example, "abc|42" with id "7" gives
        // "7:42".
        val id = providers.find { it.serviceKey == serviceKey }?.id ?: return null
        return "$id:$remote"
    }
}
