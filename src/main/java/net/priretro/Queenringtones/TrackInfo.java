package net.priretro.Queenringtones;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a clip.
 */
public class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file at path; a file that can't be read throws RuntimeException.
     *
     * @return The tags, or null if the file has none of them.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if ((artist == null) && (album == null) && (year == null))
                return null;
            return new TrackInfo(artist, album, year);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to release
            }
        }
    }
}
