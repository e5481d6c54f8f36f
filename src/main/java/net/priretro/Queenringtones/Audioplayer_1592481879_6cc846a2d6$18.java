package net.priretro.Queenringtones;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a message instead of the track info dialog.
 */
final class Audioplayer_1592481879_6cc846a2d6$18 implements Runnable {
    final Audioplayer_1592481879_6cc846a2d6 outer;

    Audioplayer_1592481879_6cc846a2d6$18(Audioplayer_1592481879_6cc846a2d6 audioplayer_1592481879_6cc846a2d6)
    {
        outer = audioplayer_1592481879_6cc846a2d6;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
