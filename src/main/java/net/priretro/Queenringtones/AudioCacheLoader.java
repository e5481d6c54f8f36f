/*
 * Loads a saved audio cache map on the IntentService worker thread, one request at a time. It
 * parses the file named by FILENAME using the service's capacity, registers the map with
 * AudioCacheService under the same name, and sends the outcome as a local broadcast whose action
 * ends in the result.
 */
package net.priretro.Queenringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map FILENAME from the app's files, registers it with
 * {@link AudioCacheService} under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String fileName = intent.getStringExtra("net.priretro.Queenringtones.extra.FILENAME");
        String result = "LOADED";
        try {
            // The name is used both as the file under the app's files and as the registry key.
            AudioCacheService.registerCacheMap(fileName,
                    AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getCapacity()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("net.priretro.Queenringtones.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.priretro.Queenringtones.extra.FILENAME", fileName);
        broadcast.putExtra("net.priretro.Queenringtones.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.priretro.Queenringtones.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
