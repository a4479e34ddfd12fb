package com.selnovan.engine

import java.io.InputStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.decodeToSequence

/**
 * Tolerates the parts of the protocol that vary between panels: extra fields we don't
 * ask for, and `null` where an empty string was expected.
 */
private val lenientJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    // Lets unquoted values, such as a bare number, decode into the String fields of the DTOs
    // below.
    isLenient = true
}

/**
 * Pure functions that turn already-downloaded Xtream JSON into domain objects.
 */
internal object XtreamParsers {

    @OptIn(ExperimentalSerializationApi::class)
    fun parseCategories(providerId: String, input: InputStream): List<Category> =
        lenientJson.decodeFromStream<List<XCategory>>(input).mapNotNull { dto ->
            val id = dto.categoryId?.trim().orEmpty()
            val name = dto.categoryName?.trim().orEmpty()
            // A category needs an id to be kept, but its name may be empty.
            if (id.isEmpty()) null else Category(providerId, id, name)
        }

    /**
     * Streamed with [decodeToSequence] and mapped lazily, so the whole array is never
     * held as a JSON tree in memory on top of the final list.
     */
    @OptIn(ExperimentalSerializationApi::class)
    fun parseLiveStreams(providerId: String, input: InputStream): List<RawChannel> =
        lenientJson.decodeToSequence<XStream>(input, DecodeSequenceMode.ARRAY_WRAPPED)
            .mapNotNull { dto ->
                val streamId = dto.streamId?.trim().orEmpty()
                // Rows without a usable `stream_id` are skipped, not allowed to fail the whole
                // list.
                if (streamId.isEmpty()) return@mapNotNull null
                // Flags are true only for exactly `1` after trimming, so `true` or `2` read as
                // false. A `num` that is not a plain integer, such as `3a`, leaves `number`
                // null.
                RawChannel(
                    providerId = providerId,
                    streamId = streamId,
                    name = dto.name?.trim().orEmpty(),
                    iconUrl = dto.streamIcon?.takeIf { it.isNotBlank() },
                    epgId = dto.epgChannelId?.takeIf { it.isNotBlank() },
                    categoryId = dto.categoryId?.trim()?.takeIf { it.isNotEmpty() },
                    number = dto.num?.trim()?.toIntOrNull(),
                    isAdult = dto.isAdult?.trim() == "1",
                    hasArchive = dto.tvArchive?.trim() == "1",
                    directUrl = dto.directSource?.takeIf { it.isNotBlank() },
                )
            }
            .toList()

    /**
     * Anything other than exactly `1` in the string `auth` inside `user_info` is treated
     * as a rejected credential.
     */
    @OptIn(ExperimentalSerializationApi::class)
    @Throws(AuthFailedException::class)
    fun parseAccount(input: InputStream): AccountInfo {
        val resp = lenientJson.decodeFromStream<XAuth>(input)
        val user = resp.userInfo
        // A missing `user_info` or `auth` field fails the same way as a refused login, and the
        // null check also lets `user` be used without `?.` below.
        if (user?.auth?.trim() != "1") {
            throw AuthFailedException("The provider did not accept this username/password.")
        }
        // Missing or non-numeric counts fall back to 0 active and 1 maximum connections. An
        // `exp_date` of ` 42 ` becomes 42, while an empty or non-numeric one leaves `expiresAtEpochSec`
        // null.
        return AccountInfo(
            username = user.username.orEmpty(),
            status = user.status.orEmpty(),
            expiresAtEpochSec = user.expDate?.trim()?.toLongOrNull(),
            isTrial = user.isTrial?.trim() == "1",
            activeConnections = user.activeCons?.trim()?.toIntOrNull() ?: 0,
            maxConnections = user.maxConnections?.trim()?.toIntOrNull() ?: 1,
            timezone = resp.serverInfo?.timezone?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
}

/**
 * Wire-format DTOs. Every field is a nullable string because panels disagree on
 * whether values arrive quoted, bare or as `null`.
 */
@Serializable
private data class XCategory(
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("category_name") val categoryName: String? = null,
)

@Serializable
private data class XStream(
    @SerialName("stream_id") val streamId: String? = null,
    val name: String? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("epg_channel_id") val epgChannelId: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    val num: String? = null,
    @SerialName("is_adult") val isAdult: String? = null,
    @SerialName("tv_archive") val tvArchive: String? = null,
    @SerialName("direct_source") val directSource: String? = null,
)

@Serializable
private data class XAuth(
    @SerialName("user_info") val userInfo: XUserInfo? = null,
    @SerialName("server_info") val serverInfo: XServerInfo? = null,
)

@Serializable
private data class XUserInfo(
    val username: String? = null,
    val auth: String? = null,
    val status: String? = null,
    @SerialName("exp_date") val expDate: String? = null,
    @SerialName("is_trial") val isTrial: String? = null,
    @SerialName("active_cons") val activeCons: String? = null,
    @SerialName("max_connections") val maxConnections: String? = null,
)

@Serializable
private data class XServerInfo(
    val timezone: String? = null,
)
