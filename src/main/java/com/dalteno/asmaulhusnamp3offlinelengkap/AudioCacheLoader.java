package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the AudioCacheMap saved by AudioCacheSaver under EXTRA_FILENAME and broadcasts it in
 * EXTRA_AUDIO_CACHE with LOADED, or ERROR, with the file name, to AudioCacheService. A file that
 * does not exist yet loads as an empty map: the service saves only under a name it has loaded.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = new AudioCacheMap();
        String action = BROADCAST_LOADED;
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(name)))) {
            cache.items = (HashMap<String, CacheItem>) in.readObject();
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet: the cache starts empty.
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = BROADCAST_ERROR;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, name);
        if (BROADCAST_LOADED.equals(action)) {
            result.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(result);
    }
}
