package net.priretro.Queenringtones;

/**
 * The state of one cached clip: its status, local file path, whether that file is there, and
 * its position.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    String filePath = "";
    boolean hasFile;
    int position;

    /**
     * An item that is in no map: READY, with no file.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
