package net.priretro.Queenringtones;

/**
 * Receives the load result for an audio item and keeps the message of
 * certain error codes in the player.
 */
final class Audioplayer_1592481879_6cc846a2d6$15 implements ResultLoader.ResultListener {
    final Audioplayer_1592481879_6cc846a2d6 outer;
    final AudioItem item;

    Audioplayer_1592481879_6cc846a2d6$15(Audioplayer_1592481879_6cc846a2d6 audioplayer_1592481879_6cc846a2d6, AudioItem audioitem)
    {
        outer = audioplayer_1592481879_6cc846a2d6;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep their message in the player. All other error codes are
        // dropped.
        if(i == -3 || i == -1)
            outer.lastErrorMessage = s;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // The result is forwarded together with the item captured when this listener was created.
        Audioplayer_1592481879_6cc846a2d6.access$2700(outer, item, loadresult);
    }
}
