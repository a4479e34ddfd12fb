package com.selnovan.player.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Matches the size segment of a TMDB-style image path (e.g. /t/p/w500/,
 * /t/p/original/ or /t/p/w120_and_h180_bestv2/) so it can be rewritten to
 * the size the consuming slot needs.
 */
private val tmdbSize = Regex("/t/p/(?:original|w\\d+_and_h\\d+_[A-Za-z0-9]+|w\\d+|h\\d+)/")

/**
 * A null url yields null, and a url with no size segment comes back unchanged. "/t/p/w500/x.jpg"
 * with size "w185" becomes "/t/p/w185/x.jpg".
 */
fun sizedImage(url: String?, size: String): String? =
    url?.replace(tmdbSize, "/t/p/$size/")

/**
 * AsyncImage that retries a failed artwork fetch. On error the request is
 * rebuilt with a changing memory-cache key extra, up to 3 times, waiting
 * 1.5s, 3s and 4.5s before the successive attempts. `contentScale` defaults
 * to Crop.
 */
@Composable
fun RetryImage(url: String?, modifier: Modifier = Modifier,
               contentScale: ContentScale = ContentScale.Crop) {
    // Keyed on url so a new url starts again with zero retries.
    val nonce = remember(url) { mutableIntStateOf(0) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the nonce so each increment builds a fresh request, and the extra gives every
    // attempt its own memory-cache key.
    val req = remember(url, nonce.intValue) {
        ImageRequest.Builder(context).data(url)
            .memoryCacheKeyExtra("retry", nonce.intValue.toString())
            .build()
    }
    AsyncImage(
        model = req,
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
        onError = {
            if (nonce.intValue < 3) {
                // The delay reads the nonce before incrementing it, so the waits come from nonce
                // 0, 1 and 2. At 3 no retry is scheduled.
                scope.launch { delay(1500L * (nonce.intValue + 1)); nonce.intValue++ }
            }
        },
    )
}

/**
 * Enqueues the given image URLs, rewritten to [size], into the singleton
 * image loader so they are cached before they are displayed. Null URLs are
 * skipped.
 */
fun prefetchImages(context: Context, urls: List<String?>, size: String) {
    val loader = SingletonImageLoader.get(context)
    for (u in urls) {
        val sized = sizedImage(u, size) ?: continue
        loader.enqueue(ImageRequest.Builder(context).data(sized).build())
    }
}
