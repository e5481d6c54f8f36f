package net.priretro.Queenringtones;

/**
 * The result of loading a clip: its URL and its local path, null when there is none.
 */
public class LoadResult {
    final String url;
    final String path;

    LoadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
