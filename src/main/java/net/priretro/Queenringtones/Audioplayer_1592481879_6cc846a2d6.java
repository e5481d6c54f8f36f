/*
 * Shows the current playlist's tracks as a two-column grid of titles and acts on taps. On create
 * it listens for the local broadcasts of Audioplayer_1592481874_d14fba35da_PlaylistManager, binds
 * AudioCacheService and starts a load of PLAYLIST_FILE. A not-loaded broadcast leads to expanding
 * a base playlist from the track arrays; any other broadcast redraws the grid from the current
 * playlist. A tap hands the track to a ResultLoader, whose listener plays the loaded path through
 * AudioService or toasts a kept error. A long press shows dialog 3, arms a timeout, then fills the
 * info fields from tags read on a worker thread or from the item alone and shows dialog 2.
 */
package net.priretro.Queenringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap plays a track's clip, fetched into
 * the audio cache first; a long press shows the track's info (dialog 2, with dialog 3 shown
 * while the tags are read).
 */
public class Audioplayer_1592481879_6cc846a2d6 extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Ten seconds; if neither info path cancels it first, TrackInfoTimeout closes dialog 3 and
     * toasts the failure.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Set by PlayResultListener.onError only for codes -3 and -1, then shown and cleared by
     * playResult when a load gives no path.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * True while dialog 2 holds a track's info, so the next request removes it first; after
     * removeDialog, onCreateDialog builds it again with the new title and text.
     */
    boolean showingTrackInfo;
    String trackInfoText;
    /**
     * Bound to the main looper: the worker thread in showTrackInfo posts its result through it,
     * because dialogs and toasts must be touched on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so removeCallbacks cancels exactly the Runnable that postDelayed
     * queued.
     */
    final Runnable trackInfoTimeout = new TrackInfoTimeout(this);
    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView grid;
    AudioCacheService cacheService;

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The load-finished and expanded actions both end here and redraw the grid from the
            // current playlist.
            if (Audioplayer_1592481874_d14fba35da_PlaylistManager.BROADCAST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showPlaylist();
        }
    };

    final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stays null until binding completes; showTrackInfo treats a null service as "not
            // cached".
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new TrackAdapter());
        setContentView(grid);

        IntentFilter filter = new IntentFilter(Audioplayer_1592481874_d14fba35da_PlaylistManager.BROADCAST_LOAD_PLAYLIST);
        filter.addAction(Audioplayer_1592481874_d14fba35da_PlaylistManager.BROADCAST_NOT_LOADED);
        filter.addAction(Audioplayer_1592481874_d14fba35da_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load is started on the next line, so a quick reply
        // still finds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1592481874_d14fba35da_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps it from showing a toast or removing a dialog after
        // the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        handler.removeCallbacks(trackInfoTimeout);
        super.onDestroy();
    }

    /**
     * With no saved playlist, an empty base playlist is expanded from the track arrays and saved.
     */
    void expandPlaylist() {
        // The empty base playlist, with the package name as its id, becomes current before EXPAND
        // is sent.
        Audioplayer_1592481874_d14fba35da_PlaylistManager.setCurrentPlaylist(
                new Playlist(getPackageName(), getString(R.string.playlist_name)));
        Intent intent = new Intent(Audioplayer_1592481874_d14fba35da_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1592481874_d14fba35da_PlaylistManager.class);
        // Resource ids of the string arrays are passed, not their contents.
        intent.putExtra(Audioplayer_1592481874_d14fba35da_PlaylistManager.EXTRA_PARAM_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1592481874_d14fba35da_PlaylistManager.EXTRA_PARAM_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1592481874_d14fba35da_PlaylistManager.EXTRA_PARAM_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1592481874_d14fba35da_PlaylistManager.EXTRA_PARAM_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1592481874_d14fba35da_PlaylistManager.EXTRA_PARAM_FILENAME, PLAYLIST_FILE);
        // Together with the file name, this asks for the expanded playlist to be saved under
        // PLAYLIST_FILE.
        intent.putExtra(Audioplayer_1592481874_d14fba35da_PlaylistManager.EXTRA_PARAM_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    void showPlaylist() {
        Playlist playlist = Audioplayer_1592481874_d14fba35da_PlaylistManager.getCurrentPlaylist();
        // tracks backs the adapter, so it is cleared and refilled in place; a null playlist leaves
        // the grid empty.
        tracks.clear();
        if (playlist != null)
            tracks.addAll(playlist.tracks);
        grid.getAdapter().notifyDataSetChanged();
    }

    void play(AudioItem item) {
        // Each tap makes its own loader and listener, bound to this item.
        new ResultLoader(this).load(item, new PlayResultListener(this, item));
    }

    /**
     * Shows dialog 3, then the item's info: its tags when its clip is in the cache
     * ({@link TrackInfoListener}), else its title and description ({@link ItemInfoRunnable}); a
     * clip whose tags can't be read, or a read that takes too long, gives a message
     * ({@link TrackInfoTimeout}).
     */
    void showTrackInfo(AudioItem item) {
        // The timeout is armed before either path runs, so each path must end it through
        // endTrackInfoRequest or the failure toast still appears.
        showDialog(3);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // With the service not yet bound, or the clip not cached, only the item's own title and
        // description are shown, posted to run after this call returns.
        if ((cacheService == null) || !cacheService.isCached(item.file)) {
            handler.post(new ItemInfoRunnable(this, item));
            return;
        }
        final String path = cacheService.getFilePath(item.file);
        final TrackInfoCallback callback = new TrackInfoListener(this, item);
        // Tags are read off the main thread; only the callback is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo trackInfo = TrackInfo.read(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException e) {
                    // Only a RuntimeException lands here: the delayed timeout is swapped for an
                    // immediate one, so the message shows now and only once.
                    handler.removeCallbacks(trackInfoTimeout);
                    handler.post(trackInfoTimeout);
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs made here are kept by showDialog until removeDialog, which is why dialog 2 is
        // removed before each new track is shown.
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        if (id == 3)
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        return super.onCreateDialog(id);
    }

    /**
     * Plays the loaded clip; with none, shows the kept error message once.
     */
    static void playResult(Audioplayer_1592481879_6cc846a2d6 outer, AudioItem item, LoadResult result) {
        // A null path means no clip was loaded.
        if (result.path != null) {
            try {
                AudioService.play(result.path);
            } catch (IOException e) {
                Toast.makeText(outer, R.string.unable_to_play, Toast.LENGTH_LONG).show();
            }
        } else if (outer.lastErrorMessage != null) {
            Toast.makeText(outer, outer.lastErrorMessage, Toast.LENGTH_LONG).show();
            outer.lastErrorMessage = null;
        }
    }

    /**
     * Removes dialog 2 left from an earlier track.
     */
    static void removeTrackInfoDialog(Audioplayer_1592481879_6cc846a2d6 outer) {
        if (outer.showingTrackInfo) {
            outer.removeDialog(2);
            outer.showingTrackInfo = false;
        }
    }

    /**
     * Makes dialog 2's text from the info fields that are set, one a line.
     */
    static void makeTrackInfoText(Audioplayer_1592481879_6cc846a2d6 outer) {
        StringBuilder text = new StringBuilder();
        // Null and empty fields are skipped, and the title is left out because it is the dialog
        // title; for example artist "A", year "1977" and the rest empty give "A\n1977".
        for (String field : new String[] {outer.infoArtist, outer.infoAlbum, outer.infoYear,
                outer.infoComment, outer.infoDescription}) {
            if ((field != null) && (field.length() > 0))
                text.append(text.length() > 0 ? "\n" : "").append(field);
        }
        outer.trackInfoText = text.toString();
    }

    /**
     * Ends the pending track info request: its timeout no longer runs.
     */
    static void endTrackInfoRequest(Audioplayer_1592481879_6cc846a2d6 outer) {
        outer.handler.removeCallbacks(outer.trackInfoTimeout);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            // Padding is in pixels.
            view.setPadding(16, 48, 16, 48);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Holders are reused, so the item is reset on every bind; clicks then act on the track
            // now shown.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * Receives the load result for an audio item and keeps the message of
     * certain error codes in the player.
     */
    static final class PlayResultListener implements ResultLoader.ResultListener {
        final Audioplayer_1592481879_6cc846a2d6 outer;
        final AudioItem item;

        PlayResultListener(Audioplayer_1592481879_6cc846a2d6 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code)
        {
            // Other codes are dropped; a kept message waits for the next playResult that has no
            // path.
            if(code == -3 || code == -1)
                outer.lastErrorMessage = message;
        }

        @Override
        public final void onResult(LoadResult result)
        {
            playResult(outer, item, result);
        }
    }

    /**
     * Fills the track info fields of the player with the values of the received
     * {@link TrackInfo} and shows the track info dialog. If the parameter is null,
     * only the properties of the audio item are used.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1592481879_6cc846a2d6 outer;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1592481879_6cc846a2d6 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 and any dialog 2 from an earlier track are removed before the fields
            // change.
            outer.removeDialog(3);
            removeTrackInfoDialog(outer);
            outer.infoTitle = item.title;
            // A null TrackInfo gives empty strings, which makeTrackInfoText skips, leaving only
            // the description.
            if(trackInfo != null)
            {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoYear = trackInfo.year;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // The comment field is always empty on this path.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            makeTrackInfoText(outer);
            // The flag is set before endTrackInfoRequest runs and before dialog 2 is shown.
            outer.showingTrackInfo = true;
            endTrackInfoRequest(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Fills the track info fields from the audio item alone, as the callback does for a null
     * TrackInfo. Here endTrackInfoRequest runs before the fields are filled.
     */
    static final class ItemInfoRunnable implements Runnable {
        final Audioplayer_1592481879_6cc846a2d6 outer;
        final AudioItem item;

        ItemInfoRunnable(Audioplayer_1592481879_6cc846a2d6 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            removeTrackInfoDialog(outer);
            // The timeout is cancelled before the fields are filled, unlike the tag path.
            endTrackInfoRequest(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            makeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1592481879_6cc846a2d6 outer;

        TrackInfoTimeout(Audioplayer_1592481879_6cc846a2d6 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            // Only dialog 3 is removed; a dialog 2 already showing stays.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
