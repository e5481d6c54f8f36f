/*
 * Keeps a map of cached audio downloads keyed by source URI, hands each download to a
 * FileDownloader service, and saves or restores the map through AudioCacheSaver and
 * AudioCacheLoader services. Requests arrive as start intents in onStartCommand or as direct calls
 * through the binder. Results come back as local broadcasts, caught by four inner receivers that
 * onCreate registers. Named maps live in a static registry shared by all instances, and currentKey
 * names the one held in cache. Each started download raises foregroundCount; each finished,
 * cancelled or failed one lowers it, and at zero unsaved changes are saved and the service leaves
 * the foreground.
 */
package net.priretro.Queenringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Local in-process broadcast channel, set in onCreate. It is used both to receive the helper
     * services' results and to send this service's own AudioCache events.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Number of downloads started through showForeground that have not reported an outcome yet.
     * Every decrement clamps it at zero; on reaching zero it saves unsaved changes and calls
     * stopForeground.
     */
    private int foregroundCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs of downloads that were started or reported as downloading. addPendingDownload creates
     * the set on demand, and it is set back to null whenever it becomes empty, so isPending must
     * null-check it.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the map held in cache; empty means no named map is selected yet. Downloads are
     * tagged with it so the receivers can tell whether a result belongs to the active map.
     */
    private String currentKey = "";
    /**
     * Millisecond timestamps compared by hasUnsavedChanges together with lastSaveTime. A status
     * change at 5000 after a completed save at 4000 counts as unsaved until the next SAVED
     * broadcast moves lastSaveTime past it.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Names of the maps a save or a load is running for, or empty. startSaver and startLoader skip
     * a request for the same name, and the matching result broadcast clears the name again.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Map name whose load is to start once the running save reports back. The saver receiver
     * starts that load and clears the name; startLoader clears it when it starts that name itself.
     */
    private String pendingLoadKey = "";

    /**
     * Registry of named maps. It is static so it outlives any single service instance, and
     * registerCacheMap creates it as a ConcurrentHashMap on first use.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional listener that statusCallback forwards each status change to, after broadcasting it.
     */
    private AudioCacheCallbacks.StatusListener statusListener;

    public AudioCacheService() {
    }

    /**
     * Capacity passed to every AudioCacheMap this service constructs.
     */
    static int getCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client gets a binder wrapping this instance, which gives it direct access to
        // public methods such as download, selectFile and getItem.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives NetworkUtils a context; download depends on NetworkUtils.isReady before it queues
        // anything.
        NetworkUtils.setContext(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on, and the id "audio_cache" must match the
        // one getNotificationBuilder uses. The channel has low importance, with lights, vibration,
        // badge and lock-screen display switched off, so the download notification stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map, so this only replaces a map that is
        // missing or is the shared EMPTY instance.
        if ( (this.cache == null) || (this.cache == AudioCacheMap.EMPTY) ) {
            this.cache = new AudioCacheMap(getCapacity(), deleteListener);
        }
        // The cache field initializer only receives deleteListener, which is declared above it, so
        // the status listener has to be attached here.
        this.cache.statusListener = statusCallback;

        // register FileDownloaderReceiver for FileDownloader callbacks
        if (this.downloaderReceiver == null) {
            // register broadcast receiver for FileDownloader service callbacks
            IntentFilter filtF = new IntentFilter("net.priretro.Queenringtones.FileDownloader.broadcast.DOWNLOADED");
            filtF.addAction("net.priretro.Queenringtones.FileDownloader.broadcast.DOWNLOADING");
            filtF.addAction("net.priretro.Queenringtones.FileDownloader.broadcast.PROGRESS");
            filtF.addAction("net.priretro.Queenringtones.FileDownloader.broadcast.CANCELLED");
            filtF.addAction("net.priretro.Queenringtones.FileDownloader.broadcast.ERROR");
            filtF.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver below is created and registered at most once per instance; onDestroy
            // unregisters it and sets its field back to null.
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filtF);
            }
        }

        // register AudioCacheSaverReceiver for AudioCacheSaver callbacks
        if (this.saverReceiver == null) {
            // register broadcast receiver for AudioCacheSaver service callbacks
            IntentFilter filtF = new IntentFilter("net.priretro.Queenringtones.AudioCacheSaver.broadcast.SAVED");
            filtF.addAction("net.priretro.Queenringtones.AudioCacheSaver.broadcast.CANCELLED");
            filtF.addAction("net.priretro.Queenringtones.AudioCacheSaver.broadcast.ERROR");
            filtF.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filtF);
                // Starting with an empty in-flight name lets the first save for any name go ahead.
                this.savingFilename = "";
            }
        }

        // register AudioCacheLoaderReceiver for AudioCacheLoader callbacks
        if (this.loaderReceiver == null) {
            // register broadcast receiver for AudioCacheLoader service callbacks
            IntentFilter filtF = new IntentFilter("net.priretro.Queenringtones.AudioCacheLoader.broadcast.LOADED");
            filtF.addAction("net.priretro.Queenringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filtF.addAction("net.priretro.Queenringtones.AudioCacheLoader.broadcast.CANCELLED");
            filtF.addAction("net.priretro.Queenringtones.AudioCacheLoader.broadcast.ERROR");
            filtF.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filtF);
                // Starting with an empty in-flight name lets the first startLoader call for any
                // name go ahead.
                this.loadingFilename = "";
            }
        }

        // register AudioCacheUpdaterReceiver for AudioCacheUpdater callbacks
        if (this.updaterReceiver == null) {
            // register broadcast receiver for AudioCacheUpdater service callbacks
            IntentFilter filtF = new IntentFilter("net.priretro.Queenringtones.AudioCacheUpdater.broadcast.SAVED");
            filtF.addAction("net.priretro.Queenringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filtF.addAction("net.priretro.Queenringtones.AudioCacheUpdater.broadcast.ERROR");
            filtF.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filtF);
            }
        }
    }

    @Override
    public void onDestroy() {
        // unregister callback receivers
        if (this.downloaderReceiver != null) {
            // The receivers are unregistered first, so no helper broadcast reaches this instance
            // while it is being torn down.
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // This runs before cache is dropped below, because it reads this.cache and currentKey to
        // start the saver for the active map.
        saveIfChanged();

        // The map may still be held in the static registry after this service is gone. Its
        // listeners are detached so it stops calling back into the destroyed instance.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled on the main thread and hands any real work to another service.
        // Results of saves, loads and downloads come back through the receivers.
        final String action = intent.getAction();
        if (action.equals("net.priretro.Queenringtones.AudioCache.action.START")) {
            // startup event (ignored)
        } else if (action.equals("net.priretro.Queenringtones.AudioCache.action.SAVE_CACHE")) {
            // saves the current file cache map to disk
            String fileName = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
            // An empty or missing FILENAME falls back to the selected map's name. If that name is
            // empty too, startSaver receives an empty name and does nothing.
            if (((fileName == null) || (fileName.length() == 0)) && (currentKey != null) && (currentKey.length() > 0))
                fileName = currentKey;

            // Without ONLY_IF_CHANGED the save always runs. With it, the save is skipped unless a
            // status change happened after the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("net.priretro.Queenringtones.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || (hasUnsavedChanges()))
                saveCache(fileName);

        } else if (action.equals("net.priretro.Queenringtones.AudioCache.action.LOAD_CACHE")) {
            // load a file cache map from disk
            String fileName = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
            // Same fallback as for saving. startLoader ignores an empty name and a name that is
            // already loading.
            if (((fileName == null) || (fileName.length() == 0)) && (currentKey != null) && (currentKey.length() > 0))
                fileName = currentKey;
            startLoader(fileName);

        } else if (action.equals("net.priretro.Queenringtones.AudioCache.action.SET_ITEM")) {
            // item changes are ignored here

        } else if (action.equals("net.priretro.Queenringtones.AudioCache.action.DOWNLOAD")) {
            // requests a file download
            final String fromUri = intent.getStringExtra("net.priretro.Queenringtones.extra.FROM_URI");
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT is passed on
            // as null.
            final boolean overwrite = intent.getBooleanExtra("net.priretro.Queenringtones.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("net.priretro.Queenringtones.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("net.priretro.Queenringtones.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("net.priretro.Queenringtones.AudioCache.action.DELETE")) {
            // requests deletion of a cached file

            final String fromUri = intent.getStringExtra("net.priretro.Queenringtones.extra.FROM_URI");
            // The outcome is reported only through DELETED or ERROR broadcasts, not through a
            // return value here.
            deleteFromCache(fromUri);
        }

        // If the process is killed after this returns, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Passed to every AudioCacheMap built here and reattached whenever maps are switched. It turns
     * a deletion outcome into a DELETED or ERROR broadcast. It must stay declared above cache,
     * because the cache initializer reads it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean succeeded)
        {
            if (succeeded)
            {
                // inform any interested parties that the cache item has been deleted
                broadcastDeleted(key, filePath);
            }
            else
            {
                // inform any interested parties that the file couldn't be deleted from the disk
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built when the instance is constructed, before onCreate runs; onCreate then attaches
     * statusCallback to it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCapacity(), deleteListener);

    /**
     * Attached to whichever map is selected. Every status change stamps lastChangeTime, so the
     * next saveIfChanged persists it.
     */
    private AudioCacheCallbacks.StatusListener statusCallback = new AudioCacheCallbacks.StatusListener()
    {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            // broadcast the status change to any interested parties
            broadcastStatusChange(file, status);

            // forward the status change to the registered listener
            if (statusListener != null)
                statusListener.onStatusChanged(file, status);
        }
    };

    /**
     * Queues a background load of another named map, which is later merged into the selected map
     * (see the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver). key must not be null. An
     * empty key, the selected key, or a key that markNotFound has recorded is ignored. Unlike
     * startLoader, this does not set loadingFilename, so it is not checked against a running load.
     */
    public final void preload(String key) {
        boolean skip = false;

        if (key.length() > 0) {
            if ((key.length() > 0) && (!key.equals(currentKey))) {
                // prevent loading of previously checked nonexistent cache map files
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    skip = prefs.getBoolean("notfound_" + key, false);
            }
            if (!skip && (!key.equals(currentKey))) {
                // load another cache map in the background, and merge and delete afterwards
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("net.priretro.Queenringtones.extra.FILENAME", key);
                loadIntent.putExtra("net.priretro.Queenringtones.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }

    /**
     * Switches the selected map to key; key must not be null, and an empty or already selected key
     * does nothing. If no map is selected yet, the current unnamed map's items go along into the
     * new selection. Otherwise the current map is first registered and saved under its old name,
     * so it can be switched back to from memory.
     */
    public final void selectFile(String key) {
        if (key.length() > 0) {
            if (this.cache != null) {
                if (key.equals(this.currentKey))
                    return; // already selected

                // no cache map selected yet; merge the current one into the new selection
                if ((currentKey == null) || (currentKey.length() <= 0)) {
                    selectCache(key, true);
                    return;
                }

                // Registering before saving keeps the outgoing map reachable by its name after
                // cache points elsewhere.
                registerCacheMap(currentKey, this.cache);
                saveCache(currentKey);
            }

            // Also reached when cache is null; in that case nothing is registered or saved first.
            selectCache(key, false);
        }
    }

    /**
     * On a registry miss, a placeholder map is registered under the key and a load is
     * started; with balance set, it holds the current map's items. When LOADED arrives for the
     * still-current key, this runs again with balance set.
     * Any map then registered under the key takes in whatever was set on the placeholder in the
     * meantime.
     */
    private void selectCache(String key, boolean balance) {
        AudioCacheMap cachedMap = getCacheMap(key);

        // is there a cached map for this key; if not, load or generate a new cache
        if (cachedMap == null) {
            // this is a different cache; either load in the background, or create one in memory

            AudioCacheMap previous = this.cache;
            // A fresh map is built rather than reusing the previous one, so a map registered under
            // another name is left untouched by this key's items.
            this.cache = new AudioCacheMap(getCapacity(), deleteListener);
            if ((balance) && (previous != null))
                this.cache.merge(previous);
            this.cache.statusListener = statusCallback;
            // Registered before the load starts, so a later selectCache for this key finds a map
            // even if the load fails.
            registerCacheMap(key, this.cache);
            startLoader(key);
        } else {
            // already cached in memory; switch to it (fastest)

            cachedMap.deleteListener = deleteListener;
            // Reattaching the listeners makes a map taken from the registry report to this
            // instance, even if an earlier instance cleared them in onDestroy.
            cachedMap.statusListener = statusCallback;

            // balance the old cache across the new cache, if caches differ
            if ((balance) && (this.cache != null) && (cachedMap != this.cache))
                cachedMap.merge(this.cache);

            this.cache = cachedMap;
        }

        // Set only after the switch, so currentKey names the map now held in cache.
        this.currentKey = key;
    }

    /**
     * Returns true if a download for fromUri is already pending, if the file is already on disk,
     * or if a new download has started. Returns false when there is no cache, when fromUri is null
     * or empty, or when NetworkUtils.isReady reports false. The overwrite flag only decides
     * whether the on-disk check is made.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true; // already running

        if (this.cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // Example: with overwrite false and a map entry whose file still exists, the
                // status becomes READY and ALREADY_IN_CACHE is broadcast without any network use.
                // If the file has been removed from disk, the code falls through and downloads it
                // again.
                if ((!overwrite) && (this.cache.hasFile(fromUri))) {
                    // if not overwriting, check the file exists
                    String filePath = this.cache.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        // already cached on disk, so no need to download
                        this.cache.setItemStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        return true;
                    }
                }

                if (NetworkUtils.isReady()) {
                    this.cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);

                    // prepare for download
                    File dir = new File(this.cache.getDirectory());
                    // The directory is created before a path inside it is generated. The new path
                    // is stored in the map, so the map and the TO_PATH in the request refer to the
                    // same file.
                    dir.mkdirs();
                    String filePath = this.cache.createFilePath(fromUri);
                    this.cache.setFilePath(fromUri, filePath);

                    // download audio clip in the background
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("net.priretro.Queenringtones.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("net.priretro.Queenringtones.extra.TO_PATH", this.cache.getFilePath(fromUri));
                    downloadIntent.putExtra("net.priretro.Queenringtones.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("net.priretro.Queenringtones.extra.AUTOPLAY", autoplay);
                    // Tags the request with the selected map's name. FileDownloaderReceiver
                    // compares this name with currentKey to decide whether the result updates this
                    // map or goes to AudioCacheUpdater.
                    downloadIntent.putExtra("net.priretro.Queenringtones.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                    downloadIntent.putExtra("net.priretro.Queenringtones.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloadIntent.putExtra("net.priretro.Queenringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                    downloadIntent.putExtra("net.priretro.Queenringtones.extra.OVERWRITE", false);

                    // Content types the downloader is told to reject; here, HTML pages served in
                    // place of audio.
                    ArrayList<String> bad = new ArrayList<>();
                    bad.add("text/html");
                    downloadIntent.putStringArrayListExtra("net.priretro.Queenringtones.extra.UNACCEPTABLE_MIME_TYPES", bad);

                    // start download queue
                    showForeground(getNotificationBuilder().setContentText("").build());
                    // The foreground notification is shown before the downloader starts.
                    // showForeground raises foregroundCount once per download, and a receiver
                    // lowers it again when that download finishes, is cancelled or fails.
                    startService(downloadIntent);
                    // Recording the URI makes a repeated call for it return early through
                    // isPending.
                    addPendingDownload(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Asks whether the entry is flagged as having a file. isDownloaded, by contrast, only asks
     * whether the map holds an entry for the key at all.
     */
    public final boolean isCached(String key) {
        if (this.cache != null)
            return this.cache.hasFile(key);
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (this.cache != null)
            return this.cache.containsKey(key);
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when cache is null.
     */
    public final CacheItem getItem(String key) {
        if (this.cache != null)
            return this.cache.getItem(key);
        return CacheItem.empty();
    }

    public final void setItemPosition(String key, int position) {
        if (this.cache != null)
            this.cache.setItemPosition(key, position);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cache != null)
            this.cache.setItemStatus(key, status);
    }

    public final void setItemStatusAt(String key, int position, CacheItem.Status status) {
        if (this.cache != null)
            this.cache.setItemStatusAt(key, position, status);
    }

    /**
     * Writes the map's has-file flag, which is the same flag isCached reads through hasFile.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (this.cache != null)
            this.cache.setHasFile(key, flag);
    }

    /**
     * Returns an empty string rather than null when there is no map; getKeyName and
     * getCacheDirectory do the same.
     */
    public final String getFilePath(String key) {
        if (this.cache != null)
            return this.cache.getFilePath(key);
        return "";
    }

    public final String getKeyName(String key) {
        if (this.cache != null)
            return this.cache.getKeyName(key);
        return "";
    }

    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends CANCEL to FileDownloader only when the item is QUEUED or DOWNLOADING; other statuses
     * and empty URIs do nothing. The outcome arrives later as a CANCELLED broadcast, which sets
     * the status and lowers foregroundCount.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0))
            {
                CacheItem.Status status = this.cache.getStatus(fromUri);
                if ((status == CacheItem.Status.QUEUED) ||
                        (status == CacheItem.Status.DOWNLOADING)) {
                    Intent cancelIntent = new Intent("net.priretro.Queenringtones.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("net.priretro.Queenringtones.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("net.priretro.Queenringtones.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("net.priretro.Queenringtones.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever the key's entry is flagged as having a file, whether the deletion then
     * runs, is skipped because the path is empty, or only clears the flags for a file that is
     * already gone. Returns false otherwise. The file is removed by a background FileDeleteTask,
     * and success is reported through a DELETED broadcast.
     */
    public final boolean deleteFromCache(final String key) {
        if (this.cache != null) {
            if ((key != null) && (key.length() > 0)) {
                // delete downloaded file from disk, and remove file path from file cache map
                if (this.cache.hasFile(key)) {
                    // delete downloaded file
                    final String path = this.cache.getFilePath(key);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            // delete file from storage
                            final AudioCacheMap map = this.cache;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        // update cache map after deletion
                                        map.setHasFile(key, false);
                                        // The entry stays in the map with its has-file flag
                                        // cleared and status READY, so isDownloaded still reports
                                        // it while isCached does not.
                                        map.setItemStatus(key, CacheItem.Status.READY);

                                        // notify any parties of this update
                                        broadcastDeleted(key, path);
                                    } else {
                                        // inform any interested parties that the file couldn't be deleted from the disk
                                        broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);

                        } else {
                            // The file is already gone, so only the flags are cleared, right away
                            // and without a DELETED broadcast.
                            this.cache.setHasFile(key, false);
                            this.cache.setItemStatus(key, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public final String getCacheDirectory() {
        if (this.cache != null)
            return this.cache.getDirectory();
        return "";
    }

    /**
     * BroadcastReceiver subclass for receiving callbacks of AudioCacheLoader service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // determine intent that caused call-back
            final String action = intent.getAction();

            // LOADED either completes a preload (MERGE_AND_DELETE set) or completes a normal load
            // started by startLoader.
            if ("net.priretro.Queenringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDeleteCache = intent.getBooleanExtra("net.priretro.Queenringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDeleteCache) {
                        // merge and delete the cache; the second cache has been created merely to preload items into the currently selected one

                        boolean needsUpdate = false;
                        // A preload of the selected name is ignored. Example: selected map "a",
                        // preloaded map "b". merge is called on b's map with a's map, b's map
                        // becomes cache and is registered under "a", and then b's file and its
                        // registry entry are removed.
                        if ((fileName.length() > 0) && (!fileName.equals(currentKey))) {
                            // Nothing changes unless a map is registered under fileName when this
                            // broadcast arrives.
                            AudioCacheMap cachedMap = AudioCacheService.getCacheMap(fileName);
                            if (cachedMap != null) {
                                if (cachedMap != null) {
                                    cachedMap.deleteListener = deleteListener;
                                    cachedMap.statusListener = statusCallback;

                                    // balance the old cache with the new cache
                                    if ((cachedMap != cache) && (cache != null))
                                        cachedMap.merge(cache);

                                    cache = cachedMap;
                                    // Registering under the selected name makes the merged map
                                    // replace the selected map in the registry as well.
                                    registerCacheMap(currentKey, cache);
                                }

                                // delete old cache file from disk, and delete from cachemap list
                                File cacheFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the deletion is not acted on.
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // delete file from storage
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public final void onComplete(boolean result) {
                                            // nothing to do after deleting the old cache file
                                        }
                                    });
                                    task.execute(path);
                                }

                                // remember in private preferences that this cache map is gone, so it won't be loaded again
                                markNotFound(AudioCacheService.this, fileName);

                                // delete copy in memory
                                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null))
                                {
                                    // The name was recorded by markNotFound just above, so preload
                                    // skips it from now on, and here its in-memory copy leaves the
                                    // registry.
                                    cacheMaps.remove(fileName);
                                }

                                needsUpdate = true;
                            }
                        }

                        // The cache is marked changed only after a merge, so the next
                        // saveIfChanged persists the merged items under the selected name.
                        if (needsUpdate) {
                            // mark the cache as changed
                            lastChangeTime = System.currentTimeMillis();

                            // inform any interested parties that the cache has been loaded
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // normal loading event; properly replace this cache
                        if (fileName.equals(currentKey)) {
                            // A load for a name that is no longer selected is ignored, so it
                            // cannot replace the map that was switched to. For the selected name,
                            // selectCache with balance carries the placeholder's changes into the
                            // map now registered.
                            selectCache(fileName, true);

                            if (fileName.equals(pendingLoadKey))
                                pendingLoadKey = "";

                            // mark the cache as changed
                            lastChangeTime = System.currentTimeMillis();

                            // inform any interested parties that the cache has been loaded
                            broadcastLoaded(fileName);

                            // Cleared so that a later startLoader for the same name is accepted.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("net.priretro.Queenringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
                // Outcomes are reported only for the load tracked in loadingFilename. Preloads
                // never set it, so their cancellations go unreported.
                if ((fileName != null) && (fileName.equals(loadingFilename))) {
                    // inform any interested parties that the cache loading has been cancelled
                    broadcastCancelled(fileName);

                    loadingFilename = "";
                }
            } else if ("net.priretro.Queenringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
                boolean mergeAndDeleteCache = intent.getBooleanExtra("net.priretro.Queenringtones.extra.MERGE_AND_DELETE", false);
                // A missing file for a preload is only recorded. A missing file for a normal load
                // leaves the placeholder map from selectCache in place.
                if (mergeAndDeleteCache) {
                    // a preload request whose cache map file doesn't exist;
                    // store it in private preferences so that it won't be loaded again
                    markNotFound(AudioCacheService.this, fileName);

                } else if ((fileName != null) && (fileName.equals(loadingFilename))) {
                    // inform any interested parties that a broadcast error has occurred
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("net.priretro.Queenringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
                boolean mergeAndDeleteCache = intent.getBooleanExtra("net.priretro.Queenringtones.extra.MERGE_AND_DELETE", false);
                // Errors from preloads are dropped without marking the name as not found, so a
                // later preload of that name is tried again.
                if (!mergeAndDeleteCache) {
                    if ((fileName != null) && (fileName.equals(loadingFilename))) {
                        // inform any interested parties that a broadcast error has occurred
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a map other than the selected one. KEY carries the source URI and PATH the
     * downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // determine intent that caused call-back
            final String action = intent.getAction();

            if ("net.priretro.Queenringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.priretro.Queenringtones.extra.KEY");
                if ((key == null) || (key.length() == 0))
                    return;
                final String path = intent.getStringExtra("net.priretro.Queenringtones.extra.PATH");

                // check if pending updating needs to be handled
                boolean autoplay = intent.getBooleanExtra("net.priretro.Queenringtones.extra.AUTOPLAY", false);
                // An autoplay PendingIntent that has already been cancelled is ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("net.priretro.Queenringtones.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                            // intent couldn't be sent
                        }
                    }
                }

                // handle download callback
                if (isPending(key)) {
                    // A download still pending here is one whose DOWNLOADED broadcast skipped this
                    // map's bookkeeping, because the selected map had no entry for the URI.
                    // foregroundCount is therefore lowered here instead; otherwise only DOWNLOADED
                    // is broadcast again.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // inform any interested parties that the download has finished
                    broadcastDownloaded(key, path);

                    // Same wind-down as in FileDownloaderReceiver: at zero, unsaved changes are
                    // saved and stopForeground(true) removes the notification.
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // inform any interested parties that the download has finished
                    broadcastDownloaded(key, path);
                }
            } else if ("net.priretro.Queenringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.priretro.Queenringtones.extra.KEY");
                if ((key == null) || (key.length() == 0))
                    return;

                // handle cancelled callback
                if (isPending(key)) {
                    // A cancelled or failed update ends the pending download without a DOWNLOADED
                    // broadcast.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.priretro.Queenringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.priretro.Queenringtones.extra.KEY");
                if ((key == null) || (key.length() == 0))
                    return;

                // handle error callback
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver subclass for receiving callbacks of AudioCacheSaver service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // determine intent that caused call-back
            final String action = intent.getAction();

            if ("net.priretro.Queenringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
                // Only the save tracked in savingFilename counts; results for any other name are
                // ignored. lastSaveTime is stamped when SAVED arrives, so status changes stamped
                // before that moment count as saved.
                if ((file != null) && (file.equals(savingFilename))) {
                    // update last-saved-timestamp
                    lastSaveTime = System.currentTimeMillis();

                    // inform any interested parties that the cache has been saved
                    broadcastSaved(file);

                    // Clearing the name lets the next startSaver for it run. Any load waiting in
                    // pendingLoadKey starts only after the save has reported back.
                    savingFilename = "";

                    // apply pending load call, if any
                    if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            } else if ("net.priretro.Queenringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
                // Cancellation and error clear the save state the same way SAVED does, but leave
                // lastSaveTime unchanged, so hasUnsavedChanges stays true.
                if ((file != null) && (file.equals(savingFilename))) {
                    // inform any interested parties that the cache saving has been cancelled
                    broadcastCancelled(file);

                    savingFilename = "";

                    // apply pending load call, if any
                    if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            } else if ("net.priretro.Queenringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
                if ((file != null) && (file.equals(savingFilename))) {
                    // inform any interested parties that a broadcast error has occurred
                    broadcastError();

                    savingFilename = "";

                    // apply pending load call, if any
                    if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver subclass for receiving callbacks of FileDownloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // determine intent that caused call-back
            final String action = intent.getAction();

            // Results are tied to a map by the AUDIO_CACHE_FILENAME that download put in the
            // request; isActiveCache is true only when it matches the selected name. Each branch
            // also accepts URIs that the selected map already has an entry for.
            String cacheFileName = intent.getStringExtra("net.priretro.Queenringtones.extra.AUDIO_CACHE_FILENAME");
            boolean isActiveCache = ( (cacheFileName != null) && (cacheFileName.equals(currentKey)) );

            if ("net.priretro.Queenringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // update the cache with the new download state
                final String fromUri = intent.getStringExtra("net.priretro.Queenringtones.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((isActiveCache) || (cache.containsKey(fromUri)))) {
                    String filePath = intent.getStringExtra("net.priretro.Queenringtones.extra.TO_PATH");

                    // Marks the URI pending, also for downloads this instance did not queue
                    // itself; ArraySet ignores a URI that is added twice.
                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

                    // inform any interested parties that the download is only just starting
                    broadcastDownloading(fromUri, filePath);
                }
            }
            if ("net.priretro.Queenringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // update the new download state in the cache
                String fromUri = intent.getStringExtra("net.priretro.Queenringtones.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((isActiveCache) || (cache.containsKey(fromUri)))) {
                    final String filePath = intent.getStringExtra("net.priretro.Queenringtones.extra.TO_PATH");

                    cache.setHasFile(fromUri, true);
                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // handle autoplay-after-download
                    boolean autoplay = intent.getBooleanExtra("net.priretro.Queenringtones.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.priretro.Queenringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // intent couldn't be sent
                            }
                        }
                    }

                    // handled is computed before the URI leaves pendingDownloads, because
                    // isPending would be false afterwards. Only handled downloads lower
                    // foregroundCount.
                    boolean handled = (isActiveCache) || (isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // inform any interested parties that the download has finished
                    broadcastDownloaded(fromUri, filePath);

                    if (handled) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs whether or not the block above ran. A download tagged with another map's
                // name is passed to AudioCacheUpdater with the original extras plus the map name,
                // KEY and PATH, started as a foreground service. Its SAVED broadcast is handled by
                // AudioCacheUpdaterReceiver.
                if (!isActiveCache) {
                    final String filePath = intent.getStringExtra("net.priretro.Queenringtones.extra.TO_PATH");
                    if ( (cacheFileName != null) && (!cacheFileName.isEmpty()) &&
                            (fromUri != null) && (!fromUri.isEmpty()) &&
                            (filePath != null) && (!filePath.isEmpty()) ) {
                        // this download belongs to another audio cache map; attempt to update that map

                        Intent updaterIntent = new Intent("net.priretro.Queenringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("net.priretro.Queenringtones.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updaterIntent.putExtra("net.priretro.Queenringtones.extra.KEY", fromUri);
                        updaterIntent.putExtra("net.priretro.Queenringtones.extra.PATH", filePath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("net.priretro.Queenringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update the download progress
                String fromUri = intent.getStringExtra("net.priretro.Queenringtones.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((isActiveCache) || (cache.containsKey(fromUri)))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("net.priretro.Queenringtones.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.priretro.Queenringtones.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("net.priretro.Queenringtones.extra.TO_PATH");
                    String fileName = "";
                    // Reduces the path to its last segment for display, trying '/' and then '\\'.
                    // Example: "/data/cache/clip.mp3" gives "clip.mp3"; a path with neither
                    // separator is shown whole.
                    if (filePath != null) {
                        int p = filePath.lastIndexOf('/');
                        if (p < 0) p = filePath.lastIndexOf('\\');
                        fileName = (p >= 0) ? filePath.substring(p + 1) : filePath;
                    }

                    // update the download progress notification
                    Notification newNotification = getNotificationBuilder().setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same notification id as startForeground, so this replaces the
                    // foreground notification instead of adding a second one. The builder is
                    // shared, so this text and progress stay on it until a later set call changes
                    // them.
                    notificationManager.notify(R.id.audio_download_notification, newNotification);
                }
            } else if ("net.priretro.Queenringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // handle cancelled callback
                String fromUri = intent.getStringExtra("net.priretro.Queenringtones.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((isActiveCache) || (cache.containsKey(fromUri)))) {
                    // A cancelled download keeps its map entry with status CANCELLED; only the
                    // pending set and foregroundCount are unwound.
                    cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    if ((isActiveCache) || (isPending(fromUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.priretro.Queenringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                // update the cache with the download error
                String fromUri = intent.getStringExtra("net.priretro.Queenringtones.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((isActiveCache) || (cache.containsKey(fromUri)))) {
                    cache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                    // A non-empty ERROR_MESSAGE is broadcast again with the URI in FILE, the same
                    // shape broadcastErrorMessage produces. Without a message, the generic
                    // broadcastError is sent.
                    String errorText = intent.getStringExtra("net.priretro.Queenringtones.extra.ERROR_MESSAGE");
                    if ((errorText != null) && (errorText.length() > 0)) {
                        // inform any interested parties that an error has occurred
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("net.priretro.Queenringtones.extra.ERROR_MESSAGE", errorText);
                        errorIntent.putExtra("net.priretro.Queenringtones.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // inform any interested parties that a broadcast error has occurred
                        broadcastError();
                    }

                    if ((isActiveCache) || (isPending(fromUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call raises the counter and calls startForeground with the same notification id, so
     * overlapping downloads share one notification that is replaced each time.
     */
    private void showForeground(Notification initialNotification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, initialNotification);
    }

    /**
     * Stores the map under key, or removes key when cacheMap is null; null or empty keys are
     * ignored. The registry is created on first use and is shared by all instances.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if ( (key != null) && (key.length() > 0) )
        {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(key, cacheMap);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when nothing
     * is stored under key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if ( (key != null) && (key.length() > 0) && (cacheMaps != null) ) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Example: lastChangeTime 2000 and lastSaveTime 1500 give true; after a SAVED at 2500 it gives
     * false until the next status change. Both fields start at 0, so a fresh instance reports
     * nothing unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Starts a plain, non-merging load of the named map and tracks it in loadingFilename; a null
     * or empty name, or the name already loading, is ignored. AudioCacheLoaderReceiver handles the
     * result.
     */
    final void startLoader(String fileName) {
        // load another cache map in the background
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFilename))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("net.priretro.Queenringtones.extra.FILENAME", fileName);
            // Set before startService, so a second request for the same name arriving in the
            // meantime is skipped.
            loadingFilename = fileName;

            startService(loadIntent);

            if (fileName.equals(pendingLoadKey))
                pendingLoadKey = "";
        }
    }

    /**
     * Saves the selected map's contents under fileName, which may differ from currentKey.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * Called when the last download ends and on destroy. It does nothing unless hasUnsavedChanges
     * is true, and startSaver further ignores an empty currentKey.
     */
    private void saveIfChanged() {
        // save the file cache map if changed
        if (hasUnsavedChanges()) {
            startSaver(this.currentKey, this.cache);
        }
    }

    private void startSaver(String fileName, AudioCacheMap cache) {
        if ( (fileName != null) && (fileName.length() > 0) &&
                (cache != null) && (!fileName.equals(this.savingFilename)) ) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the save name before the saver starts, so the registry
            // holds that map under that name.
            registerCacheMap(fileName, cache);
            saverIntent.putExtra("net.priretro.Queenringtones.extra.FILENAME", fileName);

            // Tracks the running save, so duplicates are skipped until a SAVED, CANCELLED or ERROR
            // broadcast for the name clears it.
            this.savingFilename = fileName;

            // ContextCompat calls startForegroundService on API 26 and up and startService below
            // that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Records, in the "AudioCacheService" preferences, that the named map has no file, under the
     * same "notfound_" key that preload reads. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String path) {
        if ((path != null) && (path.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + path, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each broadcast helper sends in-process through LocalBroadcastManager with CATEGORY_DEFAULT.
     * Events about one item carry its key as FROM_URI and its file as TO_PATH, while map events
     * carry FILENAME.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.priretro.Queenringtones.extra.FROM_URI", key);
        intent.putExtra("net.priretro.Queenringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.priretro.Queenringtones.extra.FROM_URI", key);
        intent.putExtra("net.priretro.Queenringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.priretro.Queenringtones.extra.FROM_URI", key);
        intent.putExtra("net.priretro.Queenringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.priretro.Queenringtones.extra.FROM_URI", key);
        intent.putExtra("net.priretro.Queenringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.priretro.Queenringtones.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.priretro.Queenringtones.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.priretro.Queenringtones.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.priretro.Queenringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.priretro.Queenringtones.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // broadcast an error that has no known relation to any specific file
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent empty, so receivers reading it get an empty string rather than null.
        intent.putExtra("net.priretro.Queenringtones.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("net.priretro.Queenringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver can turn it back into a value with
        // CacheItem.Status.valueOf.
        intent.putExtra("net.priretro.Queenringtones.extra.STATUS", status.name());
        intent.putExtra("net.priretro.Queenringtones.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use; pendingDownloads explains why it can become null again later.
     */
    private void addPendingDownload(String key)
    {
        if (this.pendingDownloads == null) this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(key);
    }

    /**
     * False when the set is null or key is null, so callers need no checks of their own.
     */
    final boolean isPending(String key)
    {
        return ( (this.pendingDownloads != null) && (key != null) && (this.pendingDownloads.contains(key)) );
    }

    /**
     * Built once and reused for every progress update, on the "audio_cache" channel created in
     * onCreate. It is ongoing, alerts only once and shows no timestamp, so repeated updates stay
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }
}
