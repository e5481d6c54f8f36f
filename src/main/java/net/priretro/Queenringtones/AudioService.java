package net.priretro.Queenringtones;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays the clips with one MediaPlayer. The playlist managers tell it of a new or expanded
 * playlist, and the clip playing then stops.
 */
final class AudioService {
    static MediaPlayer player;

    private AudioService() {
    }

    /**
     * Plays the local file at path from its start, in place of the clip playing.
     */
    static synchronized void play(String path) throws IOException {
        if (player == null)
            player = new MediaPlayer();
        player.reset();
        player.setDataSource(path);
        player.prepare();
        player.start();
    }

    static synchronized void stop() {
        if ((player != null) && player.isPlaying())
            player.stop();
    }

    static void onPlaylistLoaded(Playlist playlist) {
        stop();
    }

    static void onPlaylistExpanded(Playlist playlist) {
        stop();
    }
}
