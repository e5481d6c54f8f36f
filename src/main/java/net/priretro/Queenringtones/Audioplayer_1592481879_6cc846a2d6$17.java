package net.priretro.Queenringtones;

/**
 * Fills the track info fields from the audio item alone, as the callback does for a null
 * TrackInfo. Here access$4900 runs before the fields are filled.
 */
final class Audioplayer_1592481879_6cc846a2d6$17 implements Runnable {
    final Audioplayer_1592481879_6cc846a2d6 outer;
    final AudioItem item;

    Audioplayer_1592481879_6cc846a2d6$17(Audioplayer_1592481879_6cc846a2d6 audioplayer_1592481879_6cc846a2d6, AudioItem audioitem)
    {
        outer = audioplayer_1592481879_6cc846a2d6;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1592481879_6cc846a2d6.access$4700(outer);
        Audioplayer_1592481879_6cc846a2d6.access$4900(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1592481879_6cc846a2d6.access$4400(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
