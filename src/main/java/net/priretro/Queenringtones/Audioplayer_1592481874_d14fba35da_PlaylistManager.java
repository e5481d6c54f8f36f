package net.priretro.Queenringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1592481874_d14fba35da_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name starts with the string returned by getActionPrefix. The extra
   * keys below use a shorter prefix, so senders must use these constants and not build the keys
   * from getActionPrefix.
   */
  private static final String ACTION_LOAD_PLAYLIST = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.action.CANCEL";

  static final String BROADCAST_LOAD_PLAYLIST = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_NOT_LOADED = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_SAVE_PLAYLIST = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_EXPAND_PLAYLIST = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.broadcast.ERROR";

  static final String EXTRA_PARAM_FILENAME = "net.priretro.Queenringtones.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "net.priretro.Queenringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PARAM_FILES_RES_ID = "net.priretro.Queenringtones.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_PARAM_TITLES_RES_ID = "net.priretro.Queenringtones.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "net.priretro.Queenringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "net.priretro.Queenringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "net.priretro.Queenringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_PARAM_STATUS = "net.priretro.Queenringtones.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PARAM_PLAYLIST_ID = "net.priretro.Queenringtones.PlaylistManager.extra.PLAYLIST_ID";
  private static final String PREFERENCES_KEY = "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager";

  private static final String PREFERENCES_STATUS = "STATUS";

  /**
   * Static, so the playlist outlives a single service instance and is shared with the static
   * accessors used outside the service.
   */
  private static Playlist currentPlaylist;

  /**
   * The {@link PlaylistStatus} status code of the {@link Audioplayer_1592481874_d14fba35da_PlaylistManager} singleton object.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The local broadcast manager.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Used to load a playlist.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Used to expand a playlist.
   */
  private volatile Playlist.PlaylistExpander builder;
    /**
     * True if a cancel request was received, false otherwise.
     */
    private volatile boolean  cancelled;

    /**
   * Creates an {@link Intent} that makes this service load a playlist file.
   *
   * @param context            The application context.
   * @param playlistFileUri    The playlist file name.
   * @return A new instance of {@link Intent}.
   */
  static Intent createLoadIntent(final Context context, final String playlistFileUri) {
    Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
        Audioplayer_1592481874_d14fba35da_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFileUri);
    // A max age of 0 turns the age check in loadPlaylist off. Intents built here therefore never
    // get the one-day default used in onHandleIntent.
    loadIntent.putExtra (EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

    return loadIntent;
  }

  /**
   * Accessor method for the prefix used by the playlist action and broadcast names.
   * @return Returns the prefix.
   */
  public static String getActionPrefix () {
    return "net.priretro.Queenringtones.Audioplayer_1592481874_d14fba35da.PlaylistManager.";
  }

  /**
   * Creates an IntentService.  Invoked by your subclass's constructor.
   */
  public Audioplayer_1592481874_d14fba35da_PlaylistManager() {
    // Name of the worker thread that runs onHandleIntent.
    super("Audioplayer_1592481874_d14fba35da_PlaylistManager");
  }

  /**
   * Loads the playlist from a file.
   *
   * @param playlistFileUri The playlist file name.
   * @param maxAgeMillis    The maximum file age in milliseconds. If the file is older
   *                        (or its time lies in the future), the playlist is not used and the
   *                        status is set to {@link PlaylistStatus#STALE}. If this value is 0 or
   *                        less, the age is not checked.
   * @return The {@link Playlist} instance created from the file or null, if an error occurred.
   */
  private Playlist loadPlaylist(final String playlistFileUri, final long maxAgeMillis) {
    Playlist result = null;
    // Create a new playlist loader instance to load the playlist.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Record the start time.
        final long startTime = System.currentTimeMillis();

        // Load the playlist file.
        loader.load (this, playlistFileUri);

        // If loading was cancelled or stopped the function returns null.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Age is measured from the time recorded before loading, so the time spent loading does
          // not count. A negative age means the file timestamp lies after the start time. Example:
          // maxAgeMillis 86,400,000 and timestamp 90,000,000 ms before start gives STALE; 1,000 ms
          // after start gives -1,000, also STALE.
          final long playlistAge = startTime - loader.timestamp;

          // If the playlist age is older than maxAgeMillis...
          if (maxAgeMillis > 0
              && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
            // ...the function returns null.
            result = null;
            // The playlist is too old.
            setStatus (PlaylistStatus.STALE);
          } else {
            // Create the playlist instance to be returned.
            result = loader.createPlaylist (this);
            // Set the status code.
            setStatus (PlaylistStatus.FRESH);
            // Pass the playlist to the audio service.
            AudioService.onPlaylistLoaded (result);
          }
        }
      } catch (FileNotFoundException e) {
        // The playlist file was not found.
        result = null;
        // This catch must stay before the IOException catch. FileNotFoundException is a subclass,
        // and the reverse order does not compile.
        setStatus (PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        // An error occurred loading the playlist.
        result = null;
        e.printStackTrace();
        setStatus (PlaylistStatus.ERROR_LOADING);
      }
    }

    // On cancel or stop the result is null and the status is left unchanged. It is still LOADING
    // as set by onHandleIntent.
    return result;
  }

  /**
   * Retrieves the status from the preferences for this singleton object.
   * @return Returns the status.
   */
  static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
    // Set the initial result to playlist unknown.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Retrieve the preferences in which this singleton object has saved it status.
    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

    // If the preferences could be retrieved.
    if (preferences != null) {
      // If this singleton object saved an status...
      if (preferences.contains(PREFERENCES_STATUS)) {
        // ...convert the status name string that we read from the
        // preferences to the enum value and return it.
        result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    // Reads the stored value rather than the field, so the static helpers work without a service
    // instance. They see the last status written by setStatus, even after the service is gone. A
    // stored name that is not a PlaylistStatus constant makes valueOf throw
    // IllegalArgumentException.
    return result;
  }

  /**
   * Sends out a local broadcast that the playlist was saved.
   *
   * @param receivedFilename The name of the saved file.
   */
  private void broadcastSaved(final String receivedFilename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVE_PLAYLIST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PARAM_FILENAME, receivedFilename);
    // broadcastManager is set in onCreate, so the broadcast helpers work only after the service is
    // created.
    broadcastManager.sendBroadcast (intent);
  }

  /**
   * Creates and broadcasts an error broadcast intent to inform the receiving
   * particpant about the error.
   *
   * @param receivedFilename   The file being processed at the moment of the error.
   * @param playlistId The id of the current playlist.
   */
  private void broadcastError(final String receivedFilename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell which failure occurred. Null file name and id are left
    // out of the intent rather than sent as null extras.
    intent.putExtra(EXTRA_PARAM_STATUS, status.name());
    if (receivedFilename != null) {
      intent.putExtra(EXTRA_PARAM_FILENAME, receivedFilename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast (intent);
  }

  /**
   * Stores a value in the preferences.
   * @param key The preferences key.
   * @param value The value to be saved.
   */
  private void putPreference (final String key, final PlaylistStatus value) {
    // Retrieve the preferences in which this singleton object saves it status.
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

    // If the preferences could be retrieved.
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      // If the preferences editor could be retrieved.
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so a readStatus call made after
        // setStatus returns sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Accesses the current playlist.
   *
   * @param p The playlist to set the current playlist to.
   */
  static void setCurrentPlaylist(final Playlist p) {
    // onHandleIntent also replaces this after every successful load or expansion.
    currentPlaylist = p;
  }

  /**
   * Saves a playlist in a file.
   *
   * @param pl    The playlist to be saved.
   * @param fileName The file name to save the playlist.
   */
  private void savePlaylist(final Playlist pl, final String fileName) {
    // Check the parameters.
    if ((pl == null) || (fileName == null) || ("".equals(fileName))) {
      // A null playlist, null name or empty name is reported as ERROR_SAVING without touching any
      // file.
      setStatus (PlaylistStatus.ERROR_SAVING);
      // Broadcast error broadcast to inform the receiving particpant about the error.
      broadcastError (fileName, null);
    } else {
      setStatus (PlaylistStatus.SAVING);
      // Try to save the playlist.
      loader = new Playlist.PlaylistLoader(pl);

      if (loader != null) {
        try {
          // The saving loader replaces the loader field, so a cancel request reaches it through
          // onStartCommand.
          loader.save(this, fileName);
          setStatus (PlaylistStatus.SAVED);

          // Broadcast that the playlist was saved.
          broadcastSaved(fileName);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus (PlaylistStatus.ERROR_SAVING);
          // Broadcast error broadcast to inform the receiving particpant about the error.
          broadcastError (fileName, null);
        }
      }
    }
  }

  /**
   * Sets the {@link PlaylistStatus} code of the {@link Audioplayer_1592481874_d14fba35da_PlaylistManager} singleton object
   * and saves it in the preferences.
   * @param newStatus Sets the status to newStatus.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    // Both the field and the stored preference are updated. In-service code reads the field, and
    // the static helpers read the preference.
    status = newStatus;
    putPreference (PREFERENCES_STATUS, status);
  }

  /**
   * Get the current playlist instance. This is either the loaded playlist or the one that was
   * set after the expansion is done.
   * @return Returns the current {@link Playlist} instance.
   */
  static Playlist getCurrentPlaylist () {
    return currentPlaylist;
  }

  /**
   * Returns true if the PlaylistManager is expanding, false otherwise.
   *
   * @return Returns true if the PlaylistManager is expanding, false otherwise.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    // The stored value reflects the last setStatus call, not necessarily a running operation.
    return readStatus (contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the PlaylistManager is loading or expanding, false otherwise.
   *
   * @return Returns true if the PlaylistManager is loading or expanding, false otherwise.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus (contextWrapper);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Check whether the PlaylistManager is currently expanding or saving a playlist.
   *
   * @return Returns true, if the PlaylistManager is currently expanding or saving a playlist,
   * otherwise false.
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus (contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (this);
  }

  /**
   * Cancels a running load or expansion.
   */
  @Override
  public void onDestroy() {
      // A save in progress is never cancelled by onDestroy; only a loading or downloading loader
      // is.
      if (status != PlaylistStatus.SAVING) {
          // If the loader is busy, cancel it.
          if (this.loader != null) {
              if (loader.isRunning() || loader.isPending()) {
                  loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
              }
          }
      }

      // If we are busy building the AudioItems instances.
      if (builder != null) {
          if (builder.isRunning() || builder.isPending()) {
              // Stop it.
              builder.cancel();
          }
      }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService hands intents over one at a time on its worker thread, so the actions never
    // overlap with each other.
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        // LOADING is stored before the file name is checked, so observers may briefly see LOADING
        // even for an invalid request.
        setStatus (PlaylistStatus.LOADING);
        final String receivedFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // The default of 86,400,000 ms (one day) applies only when the extra is absent.
        final long maxAgeMillis = intent.getLongExtra (EXTRA_PARAM_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));

        if ((receivedFilename == null) || ("".equals(receivedFilename))) {
          setStatus (PlaylistStatus.ERROR_LOADING);
          // Broadcast error broadcast to inform the receiving particpant about the error.
          broadcastError (receivedFilename, null);
        } else {

          // Try to load the playlist.
          final Playlist loadedPlaylist = loadPlaylist(receivedFilename, maxAgeMillis);

          // Check whether the user has cancelled the operation.
          if (cancelled || (loader != null) && loader.isCancelled() || (builder != null) && builder.isCancelled()) {
            // The cancel action was received.
            setStatus (PlaylistStatus.CANCELLED_LOADING);
            // Broadcast error broadcast to inform the receiving particpant about the error.
            broadcastError (receivedFilename, null);
          } else {
            // A null result covers stale, missing, unreadable and stopped loads. Receivers tell
            // them apart by the status extra.
            if (loadedPlaylist != null) {
              // Playlist has been loaded.

              // Create the broadcast intent and broadcast it to the registered listeners.
              Intent l_resultIntent = new Intent();
              l_resultIntent.setAction(BROADCAST_LOAD_PLAYLIST);
              l_resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so receivers that call
              // getCurrentPlaylist already get the new playlist.
              currentPlaylist = loadedPlaylist;
              l_resultIntent.putExtra(EXTRA_PARAM_FILENAME, receivedFilename);
              l_resultIntent.putExtra (EXTRA_PARAM_PLAYLIST_ID, loadedPlaylist.id);
              broadcastManager.sendBroadcast (l_resultIntent);
            } else {
              // Playlist was not loaded.
              // Return the current status of the playlist manager.
              // Create broadcast intent and broadcast it.
              Intent l_resultIntent = new Intent();
              l_resultIntent.setAction(BROADCAST_NOT_LOADED);
              l_resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              l_resultIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
              l_resultIntent.putExtra(EXTRA_PARAM_FILENAME, receivedFilename);
              broadcastManager.sendBroadcast(l_resultIntent);
            }
          }
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus (PlaylistStatus.EXPANDING);
        // Expansion works on whatever playlist was last loaded, expanded or set through
        // setCurrentPlaylist.
        Playlist l_playlist = currentPlaylist;  // Use the current playlist.
        String playlistId = null;

        // Without a current playlist there is nothing to expand.
        if (l_playlist == null) {
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          // Broadcast error broadcast to inform the receiving particpant about the error.
          broadcastError (null, playlistId);
        } else {
          String[] list_of_resource_names;
          String[] list_of_titles;
          String[] list_of_descriptions;
          String[] list_of_track_types;
          boolean save_after_expanding;

          playlistId = l_playlist.id;
          // All four resource ids must be supplied. 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          final int l_files = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
          final int l_titles = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
          final int l_descriptions = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
          final int l_track_types = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
          final String receivedFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
          // Saving requires the flag and a non-empty name. A null name passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          save_after_expanding = (!"".equals(receivedFilename)) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

            Playlist ret_playlist = null;

            // If the user has cancelled the operation.
            if (cancelled) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);

                // Broadcast error broadcast to inform the receiving particpant about the error.
                broadcastError(null, l_playlist.id);
            } else {

                // Create the playlist.
                if (l_playlist != null) {
                    // Retrieve a Resources object for the current implementation.
                    Resources res = this.getResources();

                    // If we could retrieve the resources object.
                    if (res != null) {
                        // Create the playlist builder.
                        builder = new Playlist.PlaylistExpander(l_playlist.id, l_playlist.name);

                        if (builder != null) {
                            list_of_resource_names = res.getStringArray(l_files);
                            list_of_titles = res.getStringArray(l_titles);
                            list_of_descriptions = res.getStringArray(l_descriptions);
                            list_of_track_types = res.getStringArray(l_track_types);

                            // Copy the playlist properties to the builder.
                            builder.description = l_playlist.description;
                            builder.imageUrl = l_playlist.imageUrl;
                            builder.author = l_playlist.author;
                            builder.copyright = l_playlist.copyright;

                            // Add the tracks from the resources arrays and build the expanded playlist.
                            ret_playlist = builder.addTracks(list_of_resource_names, list_of_titles,
                                    list_of_descriptions, list_of_track_types).build();
                        }
                    }
                }

                // Check whether the builder was cancelled.
                if ((builder == null) || !builder.isCancelled()) {

                    if (ret_playlist == null) {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast error broadcast to inform the receiving particpant about the error.
                        broadcastError (null, playlistId);
                    } else {
                        // EXPANDED is stored before the broadcast. If a save follows, the status
                        // then moves on to SAVING and SAVED or ERROR_SAVING.
                        setStatus (PlaylistStatus.EXPANDED);
                        // Pass the expanded playlist to the audio service.
                        AudioService.onPlaylistExpanded (ret_playlist);

                        // If the playlist was built successfully.
                        if (ret_playlist != null) {
                            // Create the broadcast intent and broadcast it to the registered listeners.
                            Intent l_resultIntent = new Intent();
                            l_resultIntent.setAction(BROADCAST_EXPAND_PLAYLIST);
                            l_resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist to the expanded playlist.
                            currentPlaylist = ret_playlist;
                            // The broadcast carries the id of the expanded playlist, which now
                            // replaces the original as the current playlist.
                            l_resultIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(l_resultIntent);
                        }

                        // Should the playlist be saved after it has been expanded?
                        if (save_after_expanding) {
                            // The save runs in the same intent, after the expanded broadcast has
                            // already been sent.
                            savePlaylist(ret_playlist, receivedFilename);
                        }
                    }
                } else {
                    // The builder was cancelled while it was running.
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast error broadcast to inform the receiving particpant about the error.
                    broadcastError (null, playlistId);
                }
            }
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Saves whatever currentPlaylist holds when this intent reaches the worker thread. A save
        // queued after an expansion therefore writes the expanded playlist.
        setStatus (PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
          // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Called every time this service receives an intent.
   * If there is an ACTION_CANCEL in the intent, the current loading or expansion
   * operation is cancelled.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // If the loading or expansion operation should be cancelled.
      if (intent != null) {
          // onStartCommand runs before the intent is queued, so a cancel takes effect while
          // onHandleIntent is still busy with an earlier intent.
          if (ACTION_CANCEL.equals(intent.getAction())) {
              // Set the flag indicating that the user has cancelled the loading or
              // expansion operation.
              cancelled = true;

              // If the loading or expansion operation is still running.
              if (loader != null) {
                  loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
              }

              if (builder != null) {
                  builder.cancel();
              }

              // Stop the service.
              this.stopSelf();
          }
      }

      // The cancel intent is still queued and reaches onHandleIntent, which ignores it.
      return super.onStartCommand(intent, flags, startId);
  }
}
