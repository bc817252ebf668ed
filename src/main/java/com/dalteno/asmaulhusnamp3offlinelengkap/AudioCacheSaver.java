package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME among the app's files,
 * then broadcasts SAVED or ERROR with the file name to AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BROADCAST_SAVED;
        try (ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(openFileOutput(name, MODE_PRIVATE)))) {
            // The map's own lock keeps its entries still while they are written.
            synchronized (cache) {
                out.writeObject(cache.items);
            }
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, name);
        sendBroadcast(result);
    }
}
