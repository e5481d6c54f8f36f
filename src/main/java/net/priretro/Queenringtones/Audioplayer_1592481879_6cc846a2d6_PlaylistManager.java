/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action in onHandleIntent. Load, expand and save move a PlaylistStatus
 * through setStatus, which keeps it in mStatus and also commits it to SharedPreferences so that
 * the static getStatus and is... helpers can read it from any component holding a ContextWrapper.
 * The loaded or expanded playlist is kept in the static mCurrentPlaylist, which EXPAND and SAVE
 * work on, so those need a playlist set earlier by a load, an expand or setCurrentPlaylist.
 * Results go out as local broadcasts, and CANCEL is acted on in onStartCommand on the main thread.
 */
package net.priretro.Queenringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 * The status of the current task is kept in SharedPreferences so that it is
 * available to all components; the result of each task is sent as a local
 * broadcast.
 */
public class Audioplayer_1592481879_6cc846a2d6_PlaylistManager extends IntentService {
    /**
     * Every action name is built from this prefix, and so are the broadcast names through
     * BROADCAST_PREFIX; getActionPrefix hands it to other components.
     */
    private static final String ACTION_PREFIX =
            "net.priretro.Queenringtones.Audioplayer_1592481879_6cc846a2d6.PlaylistManager.";

    // playlist actions
    private static final String ACTION_LOAD =
            // loads playlist from a file (filename)
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            // saves the current playlist to a file (filename)
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            // expands the current playlist from string array resources
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            // cancels the current operation
            ACTION_PREFIX + "action.CANCEL";

    // sent broadcasts
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            // {playlist id, filename} broadcast after playlist loaded
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            // {playlist id} broadcast after playlist expanded
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            // {filename, status} broadcast if playlist not loaded
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            // {filename} broadcast after playlist saved
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            // broadcast after error, includes task status
            BROADCAST_PREFIX + "ERROR";

    // SharedPreferences file and key of the status
    private static final String PREFS_NAME =
            "net.priretro.Queenringtones.Audioplayer_1592481879_6cc846a2d6.PlaylistManager";
    /**
     * Key under which saveStatus writes the status name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    // sent intent parameters
    private static final String EXTRA_PREFIX =
            "net.priretro.Queenringtones.PlaylistManager.extra.";
    /**
     * The four *_RES_ID extras carry string-array resource ids that EXPAND reads and passes
     * together to addTracks.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the constant with valueOf.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS"; // status name
    private static final String EXTRA_PLAYLIST_ID=
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Honoured only when the filename extra is not the empty string; the expanded playlist is then
     * saved to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate; the broadcasts reach only receivers registered with LocalBroadcastManager
     * in this app's process.
     */
    private LocalBroadcastManager mBroadcastManager;
    // playlist last loaded or expanded
    private static Playlist mCurrentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes on the worker thread; onDestroy reads mStatus to decide whether to leave a save
     * running. The same reasoning holds for mLoader, mExpander and mCancelled.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND around their work.
     */
    private volatile boolean mCancelled;
    /**
     * instantiate with super(service name)
     */
    public Audioplayer_1592481879_6cc846a2d6_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1592481879_6cc846a2d6_PlaylistManager");
    }

    /** creates an intent that loads the given playlist file */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1592481879_6cc846a2d6_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
        // onHandleIntent would default to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * loads the playlist from the given file; a maximum age of 0 or less
     * accepts a playlist of any age
     */
    private Playlist loadPlaylist(String filename,
                                      long maxAgeMillis) {
        // A new loader for each call replaces the earlier one, so onStartCommand and onDestroy
        // reach only the load now running.
        mLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (mLoader != null) {
            try {
                // The age is measured from the moment the load started, not from when it finished
                // reading.
                long now = System.currentTimeMillis();
                mLoader.load(this, filename);
                // If the loader reports cancelled or failed, no status is set here and null is
                // returned; onHandleIntent then picks CANCELLED_LOADING or a not-loaded broadcast.
                if (!mLoader.isCancelled()
                        && !mLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 (one day) and a file timestamp two days
                    // before now, age is 172800000, so the status becomes STALE and null is
                    // returned; a timestamp later than now gives a negative age and also counts as
                    // stale.
                    long age = now - mLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // mCurrentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * get status from SharedPreferences
     * 
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper service) {
        // UNKNOWN is returned while no status has been committed yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                service.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null
                && preferences.contains(PREF_STATUS)) {
            // The stored string is written by saveStatus as a PlaylistStatus name, so valueOf maps
            // it back to the same constant.
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * broadcast PlaylistSaved
     * 
     * @param filename playlist file name
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }
    /**
     * broadcast Error, including status name
     * 
     * @param filename playlist file name, or null
     * @param playlistId String, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from mStatus, so setStatus has to run before broadcastError for
        // receivers to see the cause.
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * set status in SharedPreferences (not in memory)
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so other components see the new status through
                // getStatus as soon as setStatus returns.
                editor.commit();
            }
        }
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // The field is static and shared by every instance of the service, so the playlist stays
        // available after the service is destroyed, as long as the process lives.
        mCurrentPlaylist = currentPlaylist;
    }
    /**
     * save playlist to the given file
     * 
     * @param playlist Playlist to save.
     * @param filename playlist file name
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist occurs on SAVE when nothing has been loaded or expanded; this case and
        // an empty filename end in ERROR_SAVING with an error broadcast instead of an exception.
        if (playlist == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving goes through a PlaylistLoader that wraps the playlist; keeping it in mLoader
        // together with status SAVING makes onDestroy leave it alone.
        mLoader = new Playlist.PlaylistLoader(playlist);
        if (mLoader != null) {
            try {
                mLoader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                // notify success
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // notify error
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * set status in memory and in SharedPreferences
     * 
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // status in memory - saved to SharedPreferences
        // for other components
        mStatus = status;
        saveStatus(PREF_STATUS, mStatus);
    }

    /**
     * playlist kept in memory, not persisted
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load, an expand or setCurrentPlaylist has set it.
        return mCurrentPlaylist;
    }
    static boolean isExpanding(ContextWrapper service) {
        // Reads SharedPreferences on each call, so the answer reflects the last status committed
        // by any instance.
        return (getStatus(service) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // register for local SendBroadcasts
        mBroadcastManager =
            LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // a running save is left to finish
        if (mStatus != PlaylistStatus.SAVING) {
            // Only a loader that is still running or pending is switched to CANCEL mode.
            if (mLoader != null
                    && (mLoader.isRunning()
                    || mLoader.isPending())) {
                mLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
            }
        }
        if (mExpander != null
                && (mExpander.isRunning()
                || mExpander.isPending())) {
            // The expander is cancelled whatever the status, unlike the loader above.
            mExpander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Executed in separate thread as an asynchronous task.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding is true for the whole load,
                // including the filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // createLoadIntent sets a max age of 0, so only load intents built without that
                // extra get the one-day default.
                final Playlist playlist =
                        loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just before a CANCEL is dropped and reported as CANCELLED_LOADING.
                if (mCancelled || (mLoader != null && mLoader.isCancelled())
                        || (mExpander != null && mExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // notify success
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    mCurrentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    mBroadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // notify failure
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
                    // still LOADING when the loader failed without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist supplies the id, name, category, artist, album and cover
                // art of the expanded one.
                final Playlist expandingPlaylist = getCurrentPlaylist();
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = expandingPlaylist.id;

                // 0 is the value when the extra is missing; all four ids have to be supplied for
                // the arrays to be read.
                final int trackFilesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int trackTitlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String tracksFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With no filename extra, tracksFilename is null and this stays true when the flag
                // is set; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(tracksFilename)
                        && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;
                // A CANCEL that arrived before this intent was handled stops the expand before any
                // resource is read.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                } else if (expandingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        mExpander = new Playlist.PlaylistExpander(
                                expandingPlaylist.id,
                                expandingPlaylist.name);
                        if (mExpander != null) {
                            String[] trackFilenames =
                                    resources.getStringArray(trackFilesResId);
                            String[] trackTitles =
                                    resources.getStringArray(trackTitlesResId);
                            String[] trackDescriptions =
                                    resources.getStringArray(trackDescriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            mExpander.category
                                    = expandingPlaylist.category;
                            mExpander.artist
                                    = expandingPlaylist.artist;
                            mExpander.album
                                    = expandingPlaylist.album;
                            mExpander.coverArt
                                    = expandingPlaylist.coverArt;
                            // addTracks returns the expander, so build() is chained to produce the
                            // expanded playlist that becomes the current one below.
                            playlist = mExpander.addTracks(
                                    trackFilenames,
                                    trackTitles,
                                    trackDescriptions,
                                    trackTypes).build();
                        }
                    }
                }
                if (mCancelled) {
                    // already reported above
                } else if (mExpander != null && mExpander.isCancelled()) {
                    // The expander was cancelled by onStartCommand or onDestroy during the work;
                    // the id saved before expanding goes into the error broadcast.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // notify success
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; mCurrentPlaylist becomes it just
                    // after.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        mCurrentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(expandedIntent);
                    }

                    // optionally save the expanded playlist
                    if (saveAfterExpanding) {
                        // The save runs in the same worker pass after the expanded broadcast, so
                        // the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, tracksFilename);
                    }
                } else {
                    // notify failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed before savePlaylist checks its inputs, so
                // isSavingOrExpanding turns true at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * cancels running tasks as soon as a CANCEL intent arrives,
     * before it is queued
     * @see android.app.Service#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each start request before IntentService
        // queues it, so a CANCEL reaches the running task without waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                        mLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        // CANCEL is passed on to super too, so it is also queued and reaches the empty CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
