package com.selnovan.engine

import java.io.File
import java.io.IOException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Persists [AppConfig] as a single JSON file. */
class ConfigStore(private val file: File) {

    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
        // Unknown enum values and nulls for non-null fields fall back to their defaults.
        coerceInputValues = true
    }

    fun load(): AppConfig {
        if (!file.exists()) return AppConfig()
        return try {
            json.decodeFromString<AppConfig>(file.readText().trimStart())
        } catch (e: Exception) {
            // Never crash on corrupt config — set it aside and start clean.
            file.renameTo(File(file.path + ".broken"))
            AppConfig()
        }
    }

    fun save(config: AppConfig) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(config))
        if (file.exists()) file.delete()
        if (!tmp.renameTo(file)) throw java.io.IOException("Could not save ${file.name}")
    }

    companion object {
        /**
         * Adds the providers from a seed JSON to [config], skipping ids that are already
         * present. When the seed has a provider list and no profile exists yet, a first
         * profile is created.
         */
        fun importSeed(config: AppConfig, seedText: String): AppConfig {
            val seedJsonModel = Json { ignoreUnknownKeys = true }
            val seed = seedJsonModel.parseToJsonElement(seedText.trimStart()).jsonObject
            var updated = config
            seed["providers"]?.jsonArray?.let { providers ->
                providers.forEach { element ->
                    val provider = seedJsonModel.decodeFromJsonElement(ProviderConfig.serializer(), element)
                    if (updated.providers.none { it.id == provider.id }) {
                        updated = updated.withProvider(provider)
                    }
                }
                if (updated.profiles.isEmpty() && updated.providers.isNotEmpty()) {
                    updated = updated.withProfile(Profile(id = "profile-1", name = ""))
                }
            }
            return updated
        }
    }
}
