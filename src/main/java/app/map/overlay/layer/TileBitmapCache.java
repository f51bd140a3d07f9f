package app.map.overlay.layer;

import android.graphics.Bitmap;
import android.util.LruCache;

public class TileBitmapCache extends LruCache<String, Bitmap> {
    public TileBitmapCache(final TileCache tileCache, int maxSize) {
        super(maxSize);
    }

    /**
     * Because sizes are counted in KB, maxSize must be in KB too. Bitmaps under 1 KB count as 0.
     */
    @Override
    public int sizeOf(String key, Bitmap value) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return value.getByteCount() / 1024;
    }
}
