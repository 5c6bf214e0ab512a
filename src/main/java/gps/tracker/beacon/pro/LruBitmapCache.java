package gps.tracker.beacon.pro;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of Volley's ImageLoader: bitmaps by URL, its size counted in bytes.
 */
public final class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache() {
        super(getDefaultCacheSize());
    }

    // An eighth of the memory the VM may use.
    private static int getDefaultCacheSize() {
        // With a 256 MB limit this is 32 MB. The min keeps the value within int when maxMemory
        // reports no limit.
        return (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counted in bytes, the same unit as the maximum size.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
