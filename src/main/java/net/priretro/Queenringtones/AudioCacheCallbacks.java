package net.priretro.Queenringtones;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheCallbacks {
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
