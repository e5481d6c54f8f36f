package net.priretro.Queenringtones;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with Robolectric as the host, and prints what its screen
 * shows: the titles in the grid. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audioplayer_1592481879_6cc846a2d6 activity = Robolectric.buildActivity(
                Audioplayer_1592481879_6cc846a2d6.class, launch).setup().get();
        RecyclerView grid = activity.grid;
        host.await("the playlist", () -> grid.getAdapter().getItemCount() > 0);
        host.pump();
        System.out.println("The screen shows:");
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
    }
}
