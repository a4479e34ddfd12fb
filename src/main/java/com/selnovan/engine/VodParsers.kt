/*
 * Turns VOD API responses into app models. Category, movie and series lists are decoded into
 * all-text wire DTOs with the lenient vodJson settings. Rows without an id are dropped, and names
 * are cleaned through VodNames. Detail responses are parsed into a raw JsonElement tree and read
 * field by field through obj, text, int, double and strings, which turn absent, wrong-typed, blank
 * or "null" values into null. List sequences are collected with toList, so the whole stream is
 * consumed before a function returns.
 */
package com.selnovan.engine

import java.io.InputStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.decodeToSequence

/**
 * Parses VOD API responses.
 *
 * kotlinx.serialization backs the API models, and the movie and series lists
 * are streamed with [kotlinx.serialization.json.decodeToSequence] instead of
 * being decoded into one element tree.
 */
@OptIn(ExperimentalSerializationApi::class)
internal object VodParsers {

    /**
     * The whole array is decoded at once. A row whose category_id trims to empty is skipped, but
     * an empty name is still passed on, trimmed, to VodNames.category.
     */
    fun parseCategories(providerId: String, kind: VodKind, input: InputStream): List<VodCategory> =
        vodJson
            .decodeFromStream(ListSerializer(XVodCategory.serializer()), input)
            .mapNotNull { row ->
                val id = row.categoryId.orEmpty().trim()
                val name = row.categoryName.orEmpty().trim()
                if (id.isNotEmpty()) VodNames.category(providerId, id, kind, name) else null
            }

    /** Movie list → `VodItem(kind=MOVIE)`. */
    fun parseMovies(providerId: String, input: InputStream): List<VodItem> =
        vodJson.decodeToSequence(input, XVod.serializer(), DecodeSequenceMode.ARRAY_WRAPPED)
            .mapNotNull { v ->
                val remoteId = v.streamId.orEmpty().trim()
                // The stream id is the item's key, so a row lacking it is dropped without failing
                // the rest of the list.
                if (remoteId.isEmpty()) return@mapNotNull null
                val vn = VodNames.item(v.name.orEmpty())
                // A rating of "0" or unparsable text becomes null, so zero reads as unrated. A
                // missing or blank extension defaults to "mp4", and isAdult is true only for
                // exactly "1" after trimming.
                VodItem(
                    providerId = providerId,
                    id = remoteId,
                    kind = VodKind.MOVIE,
                    rawName = v.name.orEmpty(),
                    title = vn.title,
                    year = vn.year,
                    lang = vn.lang,
                    posterUrl = v.streamIcon?.ifBlank { null },
                    rating = v.rating?.trim()?.toDoubleOrNull()?.takeIf { it > 0 },
                    addedSec = v.added?.trim()?.toLongOrNull(),
                    categoryId = v.categoryId?.trim()?.ifEmpty { null },
                    ext = v.ext?.trim()?.ifEmpty { null } ?: "mp4",
                    isAdult = v.isAdult?.trim() == "1",
                )
            }
            .toList()

    /** Series list → `VodItem(kind=SERIES)` (list-grid fields only). */
    fun parseSeriesList(providerId: String, input: InputStream): List<VodItem> =
        vodJson.decodeToSequence(input, XSeries.serializer(), DecodeSequenceMode.ARRAY_WRAPPED)
            .mapNotNull { v ->
                val remoteId = v.seriesId.orEmpty().trim()
                if (remoteId.isEmpty()) return@mapNotNull null
                val vn = VodNames.item(v.name.orEmpty())
                // The releaseDate key wins over release_date. It is used only when VodNames.item
                // finds no year: "2019-05-01" gives 2019 via take(4), and "n/a" gives null.
                val releaseDate = (v.releaseDate ?: v.releaseDate2)?.trim()
                // Series rows carry no container extension or adult flag here, so ext is empty and
                // isAdult is false. addedSec comes from last_modified instead of added.
                VodItem(
                    providerId = providerId,
                    id = remoteId,
                    kind = VodKind.SERIES,
                    rawName = v.name.orEmpty(),
                    title = vn.title,
                    year = vn.year ?: releaseDate?.take(4)?.toIntOrNull(),
                    lang = vn.lang,
                    posterUrl = v.cover?.ifBlank { null },
                    rating = v.rating?.trim()?.toDoubleOrNull()?.takeIf { it > 0 },
                    addedSec = v.lastModified?.trim()?.toLongOrNull(),
                    categoryId = v.categoryId?.trim()?.ifEmpty { null },
                    ext = "",
                    isAdult = false,
                    plot = v.plot?.ifBlank { null },
                    genre = v.genre?.ifBlank { null },
                )
            }
            .toList()

    // ── detail responses (loosely-typed → raw JsonElement) ─────

    private fun obj(el: JsonElement?): JsonObject? = el as? JsonObject

    private fun text(el: JsonElement?): String? {
        val p = el as? JsonPrimitive ?: return null
        // A non-string primitive whose content is "null" is a JSON null. After trimming, the
        // quoted text "null" and blank text are also rejected, while numbers come back as their
        // text, so 42 gives "42".
        if (!p.isString && p.content == "null") return null
        return p.content.trim().takeIf { it.isNotEmpty() && it != "null" }
    }

    /**
     * Parsing through Double accepts "5400.0" as 5400 and truncates "2.7" to 2.
     */
    private fun int(el: JsonElement?): Int? = text(el)?.toDoubleOrNull()?.toInt()
    /**
     * Zero or negative ratings become null, matching the list parsers.
     */
    private fun double(el: JsonElement?): Double? = text(el)?.toDoubleOrNull()?.takeIf { it > 0 }

    /** Normalizes a field that may arrive as a JSON array or as a single value. */
    private fun strings(el: JsonElement?): List<String> {
        // Array elements that yield no text are dropped. A single value becomes a one-element
        // list, and nothing usable gives an empty list.
        val arr = el as? JsonArray
        if (arr != null) return arr.mapNotNull { text(it) }
        val s = text(el) ?: return emptyList()
        return listOf(s)
    }

    fun parseMovieDetails(input: InputStream): MovieDetails {
        // The whole body is read into memory as UTF-8. A root that is not an object leaves every
        // field null, but malformed JSON is not caught here.
        val root = obj(vodJson.parseToJsonElement(input.readBytes().toString(Charsets.UTF_8)))
        val info = obj(root?.get("info"))
        val video = obj(info?.get("video"))
        val audio = obj(info?.get("audio"))
        // Arguments are positional, so their order must follow the MovieDetails parameter order.
        // The ?: pairs try the first key and then its alternate name.
        return MovieDetails(
            text(info?.get("plot") ?: info?.get("description")),
            text(info?.get("genre")),
            text(info?.get("cast") ?: info?.get("actors")),
            text(info?.get("director")),
            text(info?.get("releasedate") ?: info?.get("release_date")),
            int(info?.get("duration_secs")),
            double(info?.get("rating")),
            strings(info?.get("backdrop_path")),
            text(info?.get("movie_image") ?: info?.get("cover_big")),
            int(video?.get("width")),
            int(video?.get("height")),
            int(audio?.get("channels")),
            text(video?.get("codec_name")),
        )
    }

    fun parseSeriesDetails(fallbackTitle: String, input: InputStream): SeriesDetails {
        val root = obj(vodJson.parseToJsonElement(input.readBytes().toString(Charsets.UTF_8)))
        val info = obj(root?.get("info"))

        // Maps season_number to a display name. A later entry with the same number overwrites an
        // earlier one.
        val seasonNames = HashMap<Int, String>()
        (root?.get("seasons") as? JsonArray)?.forEach { s ->
            val o = obj(s) ?: return@forEach
            val number = int(o["season_number"]) ?: return@forEach
            text(o["name"])?.let { seasonNames[number] = it }
        }

        // sortedMapOf keeps seasons in ascending number order for the output list.
        val episodesBySeason = sortedMapOf<Int, MutableList<Episode>>()
        val eps = root?.get("episodes")
        // Episodes arrive either as an object whose values are per-season arrays or as one flat
        // array. Object keys are ignored, and each episode's own "season" field decides its group.
        val seasonArrays: List<JsonElement> = when (eps) {
            is JsonObject -> eps.values.toList()
            is JsonArray -> listOf(eps)
            else -> emptyList()
        }
        for (seasonEl in seasonArrays) {
            val arr = seasonEl as? JsonArray ?: continue
            for (e in arr) {
                val o = obj(e) ?: continue
                // Episodes without an id cannot be played and are skipped.
                val id = text(o["id"]) ?: continue
                val einfo = obj(o["info"])
                // A missing season falls back to 1 and a missing episode_num to 0. An untitled
                // episode then reads "Episode 0".
                val season = int(o["season"]) ?: 1
                val number = int(o["episode_num"]) ?: 0
                episodesBySeason.getOrPut(season) { mutableListOf() } += Episode(
                    id = id,
                    season = season,
                    number = number,
                    title = text(o["title"])?.let(VodNames::episodeTitle) ?: "Episode $number",
                    ext = text(o["container_extension"]) ?: "mp4",
                    durationSecs = int(einfo?.get("duration_secs")),
                    plot = text(einfo?.get("plot")),
                    imageUrl = text(einfo?.get("movie_image")),
                    airDate = text(einfo?.get("air_date") ?: einfo?.get("releasedate")),
                )
            }
        }

        // sortedBy is stable, so episodes sharing a number keep their input order. Seasons without
        // a name in seasonNames get "Season N".
        val seasons = episodesBySeason.map { (number, seasonEpisodes) ->
            Season(
                number = number,
                name = seasonNames[number] ?: "Season $number",
                episodes = seasonEpisodes.sortedBy { it.number },
            )
        }

        // The title from info.name is cleaned through VodNames.item. fallbackTitle is used when
        // name is absent, blank or "null".
        return SeriesDetails(
            title = info?.get("name")?.let { text(it)?.let { n -> VodNames.item(n).title } } ?: fallbackTitle,
            plot = text(info?.get("plot")),
            genre = text(info?.get("genre")),
            cast = text(info?.get("cast")),
            director = text(info?.get("director")),
            releaseDate = text(info?.get("releaseDate") ?: info?.get("release_date")),
            rating = double(info?.get("rating")),
            posterUrl = text(info?.get("cover")),
            backdrops = strings(info?.get("backdrop_path")),
            seasons = seasons,
        )
    }
}

/** Tolerates extra fields, `null` where text was expected and bare numbers in text fields. */
internal val vodJson = Json {
    // ignoreUnknownKeys lets extra fields pass, and isLenient lets unquoted values such as bare
    // numbers decode into the String fields.
    ignoreUnknownKeys = true
    coerceInputValues = true
    isLenient = true
}

/** Wire-format DTOs; every field is nullable text, as panels disagree on types. */
@Serializable
internal data class XVodCategory(
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("category_name") val categoryName: String? = null,
)

/**
 * container_extension and is_adult stay raw text. parseMovies applies the "mp4" default and the
 * "1" check.
 */
@Serializable
internal data class XVod(
    @SerialName("stream_id") val streamId: String? = null,
    val name: String? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    val rating: String? = null,
    val added: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("container_extension") val ext: String? = null,
    @SerialName("is_adult") val isAdult: String? = null,
)

/**
 * Both releaseDate and release_date are kept as separate fields, and parseSeriesList prefers the
 * first.
 */
@Serializable
internal data class XSeries(
    @SerialName("series_id") val seriesId: String? = null,
    val name: String? = null,
    val cover: String? = null,
    val rating: String? = null,
    @SerialName("last_modified") val lastModified: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    @SerialName("release_date") val releaseDate2: String? = null,
)
