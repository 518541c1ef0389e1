/*
 * Wraps an LruCache so callers keep bitmaps by URL without handling null keys or values
 * themselves.
 */
package com.velnebex.guidemaster.io.remote.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The in-memory bitmap cache ImageLoader keeps by URL: an LRU bounded by an eighth of the heap.
 */
final class BitmapCache {

    /**
     * Capacity and sizes are both in bytes: with a 256 MB heap the cap is 32 MB, and each bitmap
     * counts as its getByteCount.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    Bitmap get(String url) {
        return url == null ? null : cache.get(url);
    }

    void put(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            cache.put(url, bitmap);
        }
    }

    void clear() {
        cache.evictAll();
    }
}
