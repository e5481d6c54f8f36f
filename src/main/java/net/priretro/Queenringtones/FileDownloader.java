/*
 * Downloads files on the IntentService worker thread, while cancels are taken on the main thread
 * in onStartCommand; the two sides share runningUri, runningTimestamp, cancelled and cancelTimes.
 * A request runs only if no recorded cancel for its URI has a time at or after its own TIMESTAMP.
 * It then streams the body to the target file in chunks, sending a PROGRESS broadcast for each and
 * checking the cancelled flag between chunks.
 */
package net.priretro.Queenringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A failed or cancelled
 * download leaves no file. CANCEL cancels the downloads of its URI asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "net.priretro.Queenringtones.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "net.priretro.Queenringtones.FileDownloader.broadcast.";
    private static final String EXTRA = "net.priretro.Queenringtones.extra.";

    /**
     * URI to the time of its latest cancel request.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * These are volatile because onStartCommand reads and sets them on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile String runningUri;
    private volatile long runningTimestamp;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, before it is queued, so it reaches the download running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel with no TIMESTAMP uses Long.MAX_VALUE, so it reaches every request of that
            // URI. With time 100, a request stamped 90 is cancelled and one stamped 110 runs; a
            // newer cancel replaces the stored time.
            long time = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
            if (uri != null) {
                cancelTimes.put(uri, time);
                if (uri.equals(runningUri) && (runningTimestamp <= time))
                    cancelled = true;
            }
        }
        // The cancel is still queued like any other intent, so the service stops itself after its
        // turn, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request with no TIMESTAMP counts as 0, so any recorded cancel of its URI stops it.
        runningTimestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // The flag is cleared before runningUri names the new URI, so a cancel of an earlier
        // download can't carry over to this one.
        cancelled = false;
        runningUri = fromUri;
        Long cancelTime = cancelTimes.get(fromUri);
        if ((cancelTime != null) && (runningTimestamp <= cancelTime)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // Without OVERWRITE an existing file is taken as done, with no DOWNLOADING broadcast.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        try {
            if (download(fromUri, file, intent)) {
                broadcast("DOWNLOADED", intent);
            } else {
                file.delete();
                broadcast("CANCELLED", intent);
            }
        } catch (IOException e) {
            file.delete();
            Intent error = broadcastIntent("ERROR", intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // Cleared so a later cancel of this URI can't flag a download that has already
            // finished.
            runningUri = null;
        }
    }

    /**
     * @return False if the download was cancelled.
     */
    private boolean download(String fromUri, File file, Intent intent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            // Types match by prefix of the lower-cased Content-Type, so "text/html; charset=utf-8"
            // is refused by an entry "text/html"; entries must be lower case to match.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)) {
                for (String bad : unacceptable)
                    if (type.toLowerCase().startsWith(bad))
                        throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // HttpURLConnection gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // A chunk read after a cancel is dropped. Returning here still closes the
                    // streams and disconnects, and the caller then deletes the partial file.
                    if (cancelled)
                        return false;
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = broadcastIntent("PROGRESS", intent);
                    progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                }
            } finally {
                out.close();
                in.close();
            }
            return !cancelled;
        } finally {
            connection.disconnect();
        }
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers can match each broadcast to its
        // request by FROM_URI, TO_PATH or TIMESTAMP.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(name, request));
    }
}
