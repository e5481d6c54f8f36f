/*
 * Runs the same tests once for each of the two playlist managers, chosen by the runner's
 * parameter. Each helper calls the chosen manager's own static API, so the test bodies are the
 * same for both. Requests go to the manager as start intents through Host. Answers are collected
 * from local broadcasts registered in setUp, then taken in arrival order and checked by action and
 * status extra. The static current playlist and the stored status are read directly to check what
 * a request left behind.
 */
package net.priretro.Queenringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Both playlist managers, as Android runs them: started with intents, answering with local
 * broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One extra-key prefix is used for both managers; the helpers append names such as
     * MAX_AGE_MILLISECS, FILENAME and STATUS to it.
     */
    private static final String EXTRA = "net.priretro.Queenringtones.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The parameter is also the test name, so a failure shows which manager it came from.
        return Arrays.asList(new Object[] {"1874"}, new Object[] {"1879"});
    }

    private final boolean first;
    private Host host;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String manager) {
        // Any parameter other than "1874" selects the second manager.
        first = manager.equals("1874");
    }

    @Before
    public void setUp() {
        host = new Host();
        // Registering before any request means no broadcast is missed, and prefixing each of the
        // five actions keeps only the chosen manager's broadcasts.
        broadcasts = host.listen(prefix() + "broadcast.PLAYLIST_LOADED", prefix() + "broadcast.PLAYLIST_NOT_LOADED",
                prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_SAVED", prefix() + "broadcast.ERROR");
    }

    private String prefix() {
        return first ? Audioplayer_1592481874_d14fba35da_PlaylistManager.getActionPrefix()
                : Audioplayer_1592481879_6cc846a2d6_PlaylistManager.getActionPrefix();
    }

    private Class<?> manager() {
        return first ? Audioplayer_1592481874_d14fba35da_PlaylistManager.class
                : Audioplayer_1592481879_6cc846a2d6_PlaylistManager.class;
    }

    private Playlist current() {
        return first ? Audioplayer_1592481874_d14fba35da_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1592481879_6cc846a2d6_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        if (first)
            Audioplayer_1592481874_d14fba35da_PlaylistManager.setCurrentPlaylist(playlist);
        else
            Audioplayer_1592481879_6cc846a2d6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private PlaylistStatus status() {
        // The two managers name their status reader differently; both read the status stored for
        // host.app.
        return first ? Audioplayer_1592481874_d14fba35da_PlaylistManager.readStatus(host.app)
                : Audioplayer_1592481879_6cc846a2d6_PlaylistManager.getStatus(host.app);
    }

    private void load(String fileName, Long maxAgeMillis) {
        Intent intent = first ? Audioplayer_1592481874_d14fba35da_PlaylistManager.createLoadIntent(host.app, fileName)
                : Audioplayer_1592481879_6cc846a2d6_PlaylistManager.createLoadIntent(host.app, fileName);
        // A null age removes the extra from the built intent and a value overrides it; in
        // fileOlderThanTheMaxAgeIsStale, the file too old for 10 ms loads once the extra is gone.
        if (maxAgeMillis == null)
            intent.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        else
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis.longValue());
        host.start(intent);
    }

    private Intent expandIntent(String fileName) {
        // The test builds EXPAND itself from the action prefix, with the four arrays the tracks
        // are made from and a request to save to fileName afterwards.
        return new Intent(prefix() + "action.EXPAND", null, host.app, manager())
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void expand(String fileName) {
        host.start(expandIntent(fileName));
    }

    /**
     * @return The status extra of the next broadcast, which must be the named one.
     */
    private String await(String name) {
        // The wait is for any broadcast, and the oldest is taken, so an unexpected action fails
        // the assertion instead of timing out.
        host.await(name, () -> !broadcasts.isEmpty());
        Intent intent = broadcasts.remove(0);
        assertEquals(prefix() + "broadcast." + name, intent.getAction());
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist base() {
        // Every metadata field gets its own value, so the round trip shows which fields a manager
        // keeps.
        Playlist playlist = new Playlist("base", "Base");
        playlist.category = "category";
        playlist.artist = "artist";
        playlist.album = "album";
        playlist.coverArt = "coverArt";
        playlist.description = "description";
        playlist.imageUrl = "imageUrl";
        playlist.author = "author";
        playlist.copyright = "copyright";
        return playlist;
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        load("missing.json", 0L);
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED"));
        // The result is stored as well as broadcast, so status() still reads NOT_FOUND afterwards.
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void expandSavesThePlaylistAndLoadGivesItBack() {
        setCurrent(base());
        expand("list.json");
        // EXPANDED must arrive before SAVED, since await takes broadcasts in order.
        await("PLAYLIST_EXPANDED");
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath("list.json").exists());

        // Clearing the current playlist shows that the later values come from the file.
        setCurrent(null);
        load("list.json", 0L);
        await("PLAYLIST_LOADED");
        Playlist loaded = current();
        assertEquals("base", loaded.id);
        assertEquals("Base", loaded.name);
        // Each manager keeps its own four metadata fields.
        assertEquals(first ? "description" : "category", first ? loaded.description : loaded.category);
        assertNull(first ? loaded.category : loaded.description);
        Resources resources = host.app.getResources();
        String[][] expected = {resources.getStringArray(R.array.track_files), resources.getStringArray(R.array.track_titles),
                resources.getStringArray(R.array.track_descriptions), resources.getStringArray(R.array.track_types)};
        // Each track is checked field by field against the same index of the four arrays, and the
        // count check after the loop catches extra tracks.
        for (int i = 0; i < expected[0].length; i++) {
            AudioItem item = loaded.tracks.get(i);
            assertArrayEquals(new String[] {expected[0][i], expected[1][i], expected[2][i], expected[3][i]},
                    new String[] {item.file, item.title, item.description, item.type});
        }
        assertEquals(expected[0].length, loaded.tracks.size());
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(base()).save(host.app, "old.json");
        // After 20 ms the file is older than the 10 ms max age of the first load.
        Thread.sleep(20);
        load("old.json", 10L);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED"));
        // With no max age, the same file loads and the status becomes FRESH.
        load("old.json", null);
        await("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandWithNoCurrentPlaylistIsAnError() {
        setCurrent(null);
        expand("list.json");
        assertEquals("ERROR_EXPANDING", await("ERROR"));
        // A failed expand must not write the file.
        assertFalse(host.app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void expandReachedAfterACancelIsReportedCancelledOnce() {
        // The worker takes a queued EXPAND before the cancelled service is destroyed.
        IntentService service = host.service(manager().asSubclass(IntentService.class));
        // Calling onStartCommand directly, rather than Host.start, keeps the service instance even
        // if CANCEL makes it stop itself, so the expand can still run on it.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL", null, host.app, manager()), 0, 1);
        setCurrent(base());
        // onHandleIntent runs here on the test thread, standing in for the worker taking the
        // queued EXPAND.
        if (first)
            ((Audioplayer_1592481874_d14fba35da_PlaylistManager) service).onHandleIntent(expandIntent("list.json"));
        else
            ((Audioplayer_1592481879_6cc846a2d6_PlaylistManager) service).onHandleIntent(expandIntent("list.json"));
        // Local broadcasts are delivered through the main looper, so idling it collects what the
        // expand sent without pumping the host.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: the expand reports CANCELLED_EXPANDING and sends neither EXPANDED
        // nor SAVED.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        Playlist playlist = base();
        playlist.tracks.add(new AudioItem("http://127.0.0.1/a.wav", "A", "", ""));
        new Playlist.PlaylistLoader(playlist).save(host.app, "saved.json");
        // A pipe holds the load until the test writes the saved playlist into it.
        File pipe = host.app.getFileStreamPath("pipe.json");
        // mkfifo must exit with 0, so the test needs a system where that command creates a named
        // pipe.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        load("pipe.json", 0L);
        // LOADING shows the load has begun and is held by the pipe, and the flags must then report
        // loading but not saving.
        host.await("loading", () -> status() == PlaylistStatus.LOADING);
        assertTrue(first ? Audioplayer_1592481874_d14fba35da_PlaylistManager.isLoadingOrExpanding(host.app)
                : Audioplayer_1592481879_6cc846a2d6_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(first ? Audioplayer_1592481874_d14fba35da_PlaylistManager.isSavingOrExpanding(host.app)
                : Audioplayer_1592481879_6cc846a2d6_PlaylistManager.isSavingOrExpanding(host.app));

        // CANCEL is sent while the load is still held, before anything is written to the pipe.
        host.start(new Intent(prefix() + "action.CANCEL", null, host.app, manager()));
        // Writing the saved playlist into the pipe releases the load, which must then notice the
        // cancel.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(host.app.getFileStreamPath("saved.json").toPath()));
        }
        // Even though the pipe held a whole playlist, the load ends with CANCELLED_LOADING and
        // leaves no current playlist.
        assertEquals("CANCELLED_LOADING", await("ERROR"));
        assertNull(current());
    }
}
