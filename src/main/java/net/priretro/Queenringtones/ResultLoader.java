/*
 * Loads one item at a time through shared item and listener fields, which load sets before
 * anything can read them. Control runs from load, which registers the receiver and binds the
 * service, to onServiceConnected, which starts the download. It then goes to the receiver, which
 * waits for a broadcast about that item's file. Every outcome ends in finish, which tears down
 * both the receiver and the binding before calling the listener.
 */
package net.priretro.Queenringtones;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads an item's clip into the audio cache: binds {@link AudioCacheService}, asks it to
 * download the clip and waits for its broadcasts. The listener gets onError for a failure (-3 no
 * network, -1 download error, -2 cancelled), then always onResult.
 */
final class ResultLoader implements ServiceConnection {
    interface ResultListener {
        void onError(String message, int code);

        void onResult(LoadResult result);
    }

    private static final String BROADCAST = "net.priretro.Queenringtones.AudioCache.broadcast.";
    private static final String EXTRA = "net.priretro.Queenringtones.extra.";

    private final Context context;
    private AudioItem item;
    private ResultListener listener;

    /**
     * Broadcasts are matched to this load by the item's file. For STATUS_CHANGE the file is in the
     * FILE extra. For DOWNLOADED and ALREADY_IN_CACHE it is in FROM_URI, and TO_PATH carries the
     * cached path.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())) {
                if (item.file.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    // Only ERROR and CANCELLED end the load here. Any other status, such as
                    // progress while downloading, is ignored and the loader keeps waiting.
                    if (CacheItem.Status.ERROR.name().equals(status))
                        finish(context.getString(R.string.download_failed), -1, null);
                    else if (CacheItem.Status.CANCELLED.name().equals(status))
                        finish(context.getString(R.string.download_cancelled), -2, null);
                }
            } else if (item.file.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                finish(null, 0, intent.getStringExtra(EXTRA + "TO_PATH"));
            }
        }
    };

    ResultLoader(Context context) {
        this.context = context;
    }

    void load(AudioItem item, ResultListener listener) {
        this.item = item;
        this.listener = listener;
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before binding, so a broadcast sent as soon as the service
        // starts the download is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
        // A false return from download is reported as no network, code -3, with no path.
        if (!service.download(item.file, false, false, null))
            finish(context.getString(R.string.no_network), -3, null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private void finish(String message, int code, String path) {
        // Unregistering first stops later broadcasts for the same file from reaching finish again.
        // On an error, onError runs before onResult, and the result's path is null.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(this);
        if (message != null)
            listener.onError(message, code);
        listener.onResult(new LoadResult(item.file, path));
    }
}
