/*
 * Drives the player activity through Robolectric, with a new Host and clip server for each test.
 * Each test launches the activity from the package's launch intent and waits until the grid has
 * children. It then clicks or long-clicks grid items and pumps the host until a player, a toast or
 * a dialog shows the expected result. Tests that use a saved playlist write the playlist file
 * before launching, so the grid shows those tracks rather than the resource arrays. Static state,
 * such as AudioService.player and the latest toast or dialog, is read after each await.
 */
package net.priretro.Queenringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * The player screen, started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private Host host;
    private ClipServer server;
    private Audioplayer_1592481879_6cc846a2d6 activity;

    @Before
    public void setUp() throws IOException {
        // A new Host for each test clears the static playlists, broadcast manager and player left
        // by an earlier test.
        host = new Host();
        server = new ClipServer();
    }

    @After
    public void tearDown() {
        // This runs after every test, pass or fail, so the clip server never outlives its test.
        server.close();
    }

    private void start() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the activity through create, start and resume with the launch intent, as
        // the launcher would.
        activity = Robolectric.buildActivity(Audioplayer_1592481879_6cc846a2d6.class, launch).setup().get();
        // The playlist arrives through started services and broadcasts, so the grid fills only
        // while the host pumps them; once it has children, the playlist is shown.
        host.await("the playlist", () -> activity.grid.getChildCount() > 0);
    }

    /**
     * A later run: the saved playlist holds these clips of the test server.
     */
    private void startWithSavedClips(String... paths) throws IOException {
        Playlist playlist = new Playlist("test", "Test");
        // Each clip gets a title and description built from its path, which later tests check as
        // grid text and as the track-info message.
        for (String path : paths)
            playlist.tracks.add(new AudioItem(server.url(path), "Title of " + path, "Description of " + path, "ringtone"));
        // The file must be written before start(), since start() both launches the activity and
        // waits for its grid.
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_1592481879_6cc846a2d6.PLAYLIST_FILE);
        start();
    }

    private String text(int position) {
        return ((TextView) activity.grid.getChildAt(position)).getText().toString();
    }

    private String playClip() {
        activity.grid.getChildAt(0).performClick();
        // A click only asks for playback, so the test pumps until a player exists and its shadow
        // reports STARTED.
        host.await("the clip playing", () -> (AudioService.player != null)
                && (shadowOf(AudioService.player).getState() == ShadowMediaPlayer.State.STARTED));
        // The data source must be clip.wav in the cache directory rather than the server URL, so
        // the clip plays from its cached copy; the path is returned so tests can attach tags to
        // that file.
        String path = new File(host.service(AudioCacheService.class).getCacheDirectory(), "clip.wav").getPath();
        assertEquals(DataSource.toDataSource(path), shadowOf(AudioService.player).getDataSource());
        return path;
    }

    private String awaitTrackInfo() {
        // A first dialog with a reading message comes before the track info, so the test waits for
        // showingTrackInfo before reading the latest dialog.
        host.await("dialog 2", () -> activity.showingTrackInfo);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstStartShowsTheTrackArraysAndSavesThem() {
        start();
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        // With no saved playlist, the grid must show every title of R.array.track_titles in order,
        // one child per title.
        String[] shown = new String[activity.grid.getChildCount()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = text(i);
        assertArrayEquals(titles, shown);
        // The save may finish after the grid is shown, so the test pumps until the file exists
        // rather than checking at once.
        host.await("the playlist saved", () -> host.app.getFileStreamPath(Audioplayer_1592481879_6cc846a2d6.PLAYLIST_FILE).exists());
    }

    @Test
    public void tapPlaysTheClipOfTheSavedPlaylist() throws IOException {
        startWithSavedClips("/clip.wav");
        assertEquals("Title of /clip.wav", text(0));
        playClip();
    }

    @Test
    public void failedLoadsShowTheirMessage() throws IOException {
        startWithSavedClips("/missing.wav", "/clip.wav");
        // The first track points at a path the server lacks, and clicking it must end in the
        // download_failed toast.
        activity.grid.getChildAt(0).performClick();
        host.await("the error", () -> host.app.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next click must stop before playing: no player is created
        // and no error message is left on the activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.grid.getChildAt(1).performClick();
        host.await("no network", () -> host.app.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AudioService.player);
        assertNull(activity.lastErrorMessage);
    }

    @Test
    public void longPressOnAPlayedClipShowsItsTags() throws IOException {
        startWithSavedClips("/clip.wav");
        String path = playClip();
        // The tags go on the cached path that playClip returned, the file the player was given.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        activity.grid.getChildAt(0).performLongClick();
        // The long click shows the reading dialog at once, before any tags are read.
        assertEquals(host.app.getString(R.string.reading_track_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Artist, album and year come first, then the track description, joined by newlines.
        assertEquals("The Artist\nThe Album\n1975\nDescription of /clip.wav", awaitTrackInfo());
        assertEquals("Title of /clip.wav", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void longPressOnAClipNotFetchedShowsTitleAndDescription() throws IOException {
        startWithSavedClips("/clip.wav");
        activity.grid.getChildAt(0).performLongClick();
        // The clip was never fetched, so there are no tags and the message is the description
        // alone.
        assertEquals("Description of /clip.wav", awaitTrackInfo());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title of /clip.wav", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void unreadableTagsShowAMessage() throws IOException {
        startWithSavedClips("/clip.wav");
        String path = playClip();
        // Making the retriever throw for the cached file must end in the unable_to_get_track_info
        // toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        activity.grid.getChildAt(0).performLongClick();
        host.await("the message", () -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-mdpi")
    public void onATabletTheSpanCountFollowsTheGridWidth() {
        start();
        // This grid is built by the test, not taken from the activity, so its width can be fixed
        // at 1000 by its layout params.
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        grid.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(grid, new FrameLayout.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        host.await("the layout", () -> grid.getWidth() == 1000);
        // A screen 800 wide over 4 spans gives columns of 200: 1000 wide, 5 spans match.
        assertEquals(5, layoutManager.getSpanCount());
        // Detached and attached again, it starts once more from the 4 spans it was given.
        frame.removeView(grid);
        frame.addView(grid, new FrameLayout.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals(5, layoutManager.getSpanCount());
    }
}
