/*
 * Lazily builds one shared bitmap cache for map tiles, capped at an eighth of the VM's maximum
 * heap.
 */
package app.map.overlay.layer;

import android.graphics.Bitmap;
import android.util.LruCache;

import app.support.Logger;

public class TileCache {
    public static TileCache instance = null;
    public LruCache<String, Bitmap> bitmaps;

    public static TileCache getInstance() {
        if(instance == null) {
            instance = new TileCache();
            // Kilobytes, matching TileBitmapCache.sizeOf; a 256 MB heap gives a 32768 KB cache.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory()/1024);
            int availableCache = cacheSize/8;

            Logger.debug("TileCache", "Setting Tile Cache to " + availableCache + "kb");
            instance.bitmaps = new TileBitmapCache(instance, availableCache);
        }
        return instance;
    }
}
