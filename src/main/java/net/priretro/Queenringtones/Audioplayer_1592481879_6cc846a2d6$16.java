package net.priretro.Queenringtones;

/**
 * Fills the track info fields of the player with the values of the received
 * {@link TrackInfo} and shows the track info dialog. If the parameter is null,
 * only the properties of the audio item are used.
 */
final class Audioplayer_1592481879_6cc846a2d6$16 implements TrackInfoCallback {
    final Audioplayer_1592481879_6cc846a2d6 outer;
    final AudioItem item;

    Audioplayer_1592481879_6cc846a2d6$16(Audioplayer_1592481879_6cc846a2d6 audioplayer_1592481879_6cc846a2d6, AudioItem audioitem)
    {
        outer = audioplayer_1592481879_6cc846a2d6;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1592481879_6cc846a2d6.access$4700(outer);
        // Title and description always come from the audio item, whatever the received TrackInfo
        // holds.
        outer.infoTitle = item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            // With no TrackInfo these fields are cleared, so values left over from a previous
            // track are not shown.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1592481879_6cc846a2d6.access$4400(outer);
        // The flag is set before access$4900 runs and before dialog 2 is shown.
        outer.showingTrackInfo = true;
        Audioplayer_1592481879_6cc846a2d6.access$4900(outer);
        outer.showDialog(2);
    }
}
