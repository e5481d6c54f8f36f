package net.priretro.Queenringtones;

/**
 * Receives the track info read from a clip, or null when the clip has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
