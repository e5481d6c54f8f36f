/*
 * Handles one SET_DOWNLOADED request at a time on the worker thread. It finds the cache map, marks
 * the key's item as downloaded at its path, writes the map back to its file and reports by local
 * broadcast.
 */
package net.priretro.Queenringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the audio cache map AUDIO_CACHE_FILENAME
 * (the registered one, else the one in its file) and saves that map. It broadcasts SAVED with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started with
 * startForegroundService, it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "net.priretro.Queenringtones.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"net.priretro.Queenringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        // The broadcast starts as ERROR and is renamed SAVED only once the write has succeeded, so
        // an IOException anywhere in the try sends ERROR with just KEY.
        Intent broadcast = new Intent("net.priretro.Queenringtones.AudioCacheUpdater.broadcast.ERROR");
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is changed in place, so the service and its status listener see the
            // change. Otherwise a map read from the file, or a new empty one, is only updated and
            // written, not registered.
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getCapacity())
                        : new AudioCacheMap(AudioCacheService.getCapacity(), null);
            // Path and hasFile are set before the status, so a listener told of DOWNLOADED already
            // finds the file recorded.
            map.setFilePath(key, path);
            map.setHasFile(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
            broadcast.setAction("net.priretro.Queenringtones.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
