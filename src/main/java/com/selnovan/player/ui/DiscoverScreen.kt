package com.selnovan.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnovan.engine.Profile
import com.selnovan.engine.TrendFeed
import com.selnovan.engine.VodItem
import com.selnovan.engine.VodKind
import com.selnovan.engine.VodTrending
import com.selnovan.player.AppController
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The DISCOVER tab: the maker's trending lists matched to the provider's movies and series. OK opens the detail. */
@Composable
fun DiscoverScreen(ctrl: AppController) {
    val profile = ctrl.profile ?: return
    if (ctrl.vodProviders().isEmpty()) return Note("Add an online source with movies and series to see what is trending.")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 40.dp, vertical = 12.dp)) {
        VodKind.entries.forEach { TrendRow(ctrl, profile, it) }
    }
}

@Composable
private fun TrendRow(ctrl: AppController, profile: Profile, kind: VodKind) {
    LaunchedEffect(kind) { ctrl.ensureVodIndex(kind) }
    val state = ctrl.vodIndex[kind]
    val ready = state as? AppController.VodIndexState.Ready
    val load by produceState<Load<List<VodItem>>>(Load.Loading, ready, profile.id) {
        val index = ready?.search ?: return@produceState
        value = try {
            val categories = ctrl.loadVodCategories(kind)
            Load.Ok(withContext(Dispatchers.IO) {
                // Without the server, or while it is unreachable, top10 ranks the index by itself.
                val trending = TrendFeed.fetch(ctrl.serverUrl, ctrl.config.installId, kind, File(ctrl.app.cacheDir, "trending-${kind.tag}.json"))
                VodTrending.top10(kind, profile, categories, ctrl.config.iptvLanguages, index, trending = trending)
            })
        } catch (e: CancellationException) {
            // A load left behind by a newer one must not overwrite its state.
            throw e
        } catch (e: Exception) {
            Load.Err(AppController.friendly(e))
        }
    }
    GroupLabel("Top 10 ${kind.label.lowercase()}")
    when (val l = load) {
        Load.Loading -> Note(
            when (state) {
                is AppController.VodIndexState.Building -> state.text
                is AppController.VodIndexState.Failed -> state.message
                else -> "Loading..."
            },
        )
        is Load.Err -> Note(l.message)
        is Load.Ok -> if (l.value.isEmpty()) Note("Nothing to show yet.") else LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            itemsIndexed(l.value, key = { _, v -> v.key }) { i, v ->
                PosterTile(v, profile.isVodFavorite(v.key), null, "#${i + 1}", Modifier.width(118.dp)) { ctrl.vodDetail = v }
            }
        }
    }
}
