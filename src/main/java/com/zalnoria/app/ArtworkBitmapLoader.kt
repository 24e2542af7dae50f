/*
 * Supplies artwork bitmaps to Media3, either from raw bytes or from a URI. Blank URIs fail at
 * once, and URIs already in the service's LRU cache complete immediately. Everything else is
 * decoded or fetched on the artwork executor. The service helpers return null on failure, and the
 * companion functions turn that null into an exception so the returned future fails.
 */
package com.zalnoria.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.media3.common.util.BitmapLoader
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture

class ArtworkBitmapLoader(private val service: ZalnoriaMediaService) : BitmapLoader {
    companion object {
        fun decodeArtworkBytes(service: ZalnoriaMediaService, bytes: ByteArray): Bitmap {
            return service.decodeScaledArtworkBitmap(bytes) ?: throw IllegalArgumentException("Could not decode artwork bytes")
        }

        fun loadArtworkByUrl(service: ZalnoriaMediaService, url: String): Bitmap {
            return service.fetchAndCacheArtworkBitmap(url) ?: throw IllegalStateException("Artwork load failed for $url")
        }
    }

    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> {
        @Suppress("UNCHECKED_CAST")
        return service.artworkExecutor.submit(BitmapCallable(service, data, 1)) as ListenableFuture<Bitmap>
    }

    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
        val safeUri = uri.toString().trim()
        if (safeUri.isBlank()) {
            val failed = SettableFuture.create<Bitmap>()
            failed.setException(IllegalArgumentException("Empty artwork URI"))
            return failed
        }

        // The cache is read under its own lock. Recycled bitmaps are skipped, because they can no
        // longer be drawn.
        synchronized(service.artworkLruCache) {
            val cached = service.artworkLruCache.get(safeUri)
            if (cached != null && !cached.isRecycled) {
                return Futures.immediateFuture(cached)
            }
        }

        // A cache miss goes to the network on the executor. The service's fetch helper is expected
        // to store the result in the cache.
        @Suppress("UNCHECKED_CAST")
        return service.artworkExecutor.submit(BitmapCallable(service, safeUri, 0)) as ListenableFuture<Bitmap>
    }

    override fun supportsMimeType(mimeType: String): Boolean {
        // The match is case-insensitive, so "IMAGE/PNG" is supported.
        return mimeType.startsWith("image/", true)
    }
}
