/*
 * Holds up to 28 artwork bitmaps keyed by string, evicting least-recently-used entries.
 */
package com.zalnoria.app

import android.graphics.Bitmap
import android.util.LruCache

class ArtworkLruCache : LruCache<String, Bitmap>(28)
