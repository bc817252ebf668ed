/*
 * Keeps a map of audio items keyed by source URI and serves it through CacheStore, handing
 * downloads, saves and loads to the FileDownloader, AudioCacheSaver and AudioCacheLoader services.
 * Commands arrive as intents in onStartCommand. Worker results come back as broadcasts to three
 * inner receivers, which update item statuses and re-broadcast them under AudioCache actions.
 * Saves and loads are each tracked by a flag plus a file name, and a load asked for during a save
 * waits in pendingLoadName until the save reports back. The cache field can be replaced by a
 * loaded map or cleared in onDestroy, so every delegate checks it for null.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method forwards to the current cache, so callers bound to the service and code
 * inside it see the same map.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Set only when a load completes, and used by onDestroy as the save target; while it is still
     * empty, startSave rejects the name and destroy saves nothing.
     */
    String defaultFileName = "";

    /**
     * Name of a load requested while a save was running; empty means no load is waiting, and a
     * later request overwrites an earlier one, so only the last name waits.
     */
    String pendingLoadName = "";

    /**
     * Starts as a fresh map, is replaced by the map parcelled in a LOADED broadcast, and is null
     * after onDestroy; startSave casts it to AudioCacheMap to put it in an intent.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * External listener, called after the status broadcast for every change reported by the cache.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();

    /**
     * The name fields hold the one save or load whose result is accepted: results for any other
     * name are ignored by the receivers, and a start with the same name is skipped.
     */
    private boolean saving;
    private String savingFileName;
    private boolean loading;
    private String loadingFileName;
    /**
     * Null means the receiver is not registered; onCreate registers each one only when its field
     * is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * ACTION_START is a command; the next three are results from AudioCacheSaver, matched by
     * AudioCacheSaverReceiver.
     */
    private static final String ACTION_START =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.START";
    private static final String ACTION_SAVED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheSaver.broadcast.ERROR";

    /**
     * Commands dispatched by onStartCommand.
     */
    private static final String ACTION_SAVE_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action.DELETE";

    /**
     * Progress and results from FileDownloader, handled by FileDownloaderReceiver.
     */
    private static final String ACTION_DOWNLOADED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING =
            "com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_CANCELLED_DOWNLOAD =
            "com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR_DOWNLOAD =
            "com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.broadcast.ERROR";

    /**
     * Results from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
     */
    private static final String ACTION_LOADED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_CANCELLED_LOAD =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_ERROR_LOAD =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCacheLoader.broadcast.ERROR";

    /**
     * Broadcasts this service sends to the rest of the app after updating the cache.
     */
    private static final String ACTION_STATUS_CHANGE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ALREADY_IN_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DELETED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.DELETED";
    private static final String ACTION_DOWNLOADING_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_SAVED_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.SAVED";
    private static final String ACTION_LOADED_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.LOADED";
    private static final String ACTION_CANCELLED_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_ERROR_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used in incoming commands, in the intents sent to the worker services, and in the
     * broadcasts; the receivers read worker results under these same keys.
     */
    private static final String EXTRA_FILENAME =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.FILENAME";
    private static final String EXTRA_AUTOPLAY =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.OVERWRITE";
    private static final String EXTRA_AUDIO_CACHE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.AUDIO_CACHE";
    private static final String EXTRA_STATUS =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.STATUS";
    private static final String EXTRA_FROM_URI =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.TO_PATH";
    private static final String EXTRA_FILE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.ERROR_MESSAGE";

    /**
     * Passed only to FileDownloader, to request audio content and to list MIME types it should
     * reject.
     */
    private static final String EXTRA_ACCEPT_HEADER =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Used by SAVE_CACHE and LOAD_CACHE when EXTRA_FILENAME is missing or empty.
     */
    private static final String DEFAULT_CACHE_FILE_NAME =
            "com.dalteno.asmaulhusnamp3offlinelengkap_cache.dat";


    /**
     * Android creates services through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    @Override
    public void onCreate() {
        // NetworkUtils is set up here, before startDownload can call isAvailable.
        NetworkUtils.init(this);
        // The field initializer has already made a map; this replaces only a null cache or the
        // shared AudioCacheMap.EMPTY, so the listener below goes onto a map owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change is broadcast first and then passed to the external listener, if one
        // is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String name, final CacheItem.Status status) {
                broadcastStatusChange(name, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(name, status);
                }
            }
        });

        // Each receiver is built and registered only once, and the save and load tracking is reset
        // whenever its receiver is registered, so no stale name blocks the first start.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
            filter.addAction(ACTION_DOWNLOADING);
            filter.addAction(ACTION_CANCELLED_DOWNLOAD);
            filter.addAction(ACTION_ERROR_DOWNLOAD);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_SAVED);
            filter.addAction(ACTION_CANCELLED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                this.saving = false;
                this.savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_LOADED);
            filter.addAction(ACTION_CANCELLED_LOAD);
            filter.addAction(ACTION_ERROR_LOAD);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 the RECEIVER_NOT_EXPORTED flag keeps other apps' broadcasts from reaching
        // these receivers; older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; unknown actions are ignored, and START_NOT_STICKY means the
        // system does not restart the service on its own after killing it.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // do nothing, just behave like a standard service
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Example: SAVE_CACHE with no filename extra saves to DEFAULT_CACHE_FILE_NAME;
            // LOAD_CACHE below falls back the same way.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() ==0) {
                fileName = DEFAULT_CACHE_FILE_NAME;
            }
            startSave(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() ==0) {
                fileName = DEFAULT_CACHE_FILE_NAME;
            }
            startLoad(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The source URI is also the cache key; overwrite and autoplay default to false when
            // the extras are absent.
            final String name = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            startDownload(name, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            final String name = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(name);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no worker result is handled while the service shuts down.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // Runs after savingFileName was reset to "", so an earlier save under the same name cannot
        // block this one; its result is not handled here because the saver receiver is already
        // gone.
        startSave(defaultFileName); // save current cache if there's any
        if (cache != null) {
            // The listener is detached before the cache is dropped, so later changes to the map no
            // longer broadcast through this service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public final void setListener(final CacheListener listener) {
        // Stored here rather than on the cache, because the cache keeps the service's own
        // forwarding listener, which calls this one.
        this.listener = listener;
    }

    final void broadcastStatusChange(final String name, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, for example DOWNLOADING, with the item key in
        // EXTRA_FILE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, name);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(final String name) {
        // Once onDestroy has cleared the cache, the getters below return false, NONE, "" or
        // CacheItem.empty(), and the setters do nothing.
        return cache != null ? cache.isCached(name) : false;
    }

    @Override
    public final boolean contains(final String name) {
        return cache != null ? cache.contains(name) : false;
    }

    @Override
    public final CacheItem.Status getStatus(final String name) {
        return cache != null ? cache.getStatus(name) : CacheItem.Status.NONE;
    }

    @Override
    public final void setStatus(final String name, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(name, status);
        }
    }

    @Override
    public final String getFilePath(final String name) {
        return cache != null ? cache.getFilePath(name) : "";
    }

    @Override
    public final void setFilePath(final String name, final String filePath) {
        if (cache != null) {
            cache.setFilePath(name, filePath);
        }
    }

    @Override
    public final String getSourceUri(final String name) {
        return cache != null ? cache.getSourceUri(name) : "";
    }

    @Override
    public final void setProgress(final String name, final int progress) {
        if (cache != null) {
            cache.setProgress(name, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(final String name, final int progress, final CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(name, progress, status);
        }
    }

    @Override
    public final void setDownloaded(final String key, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final String generateFilePath(final String uri) {
        return cache != null ? cache.generateFilePath(uri) : "";
    }

    @Override
    public final CacheItem getItem(final String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    /**
     * Returns true when the file is already present or a download was handed to FileDownloader;
     * returns false for a cleared cache, an empty URI, or no network.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cache != null
                && fromUri != null && fromUri.length() > 0) {
            // Example: overwrite false, entry known, and its file exists on disk: status READY,
            // ALREADY_IN_CACHE with path and autoplay, and no network needed. If the file is
            // missing, a fresh download is attempted below.
            if (!overwrite && cache.contains(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                File toPathFile = new File(toPath);
                if (toPathFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    return true; // file is already cached, no download needed
                }
            }
            // Only reached for new, overwritten or missing files; offline, the method returns
            // false with no status change and no broadcast.
            if (NetworkUtils.isAvailable()) {
                // QUEUED is set before the worker starts, the cache folder is created if needed,
                // and a newly generated path is stored and then read back for the intent.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheDir = new File(cache.getCacheFolder());
                cacheDir.mkdirs();
                String toPath = cache.generateFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_OVERWRITE, false); // handle non-overwriting..
                // attempt to prevent html error page downloads
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null or empty URI, a cleared cache or an unknown entry.
     * Otherwise it returns true, even though deleting an existing file finishes later. An empty
     * stored path returns true with no change. A file already missing is marked not downloaded and
     * READY, with no broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null
                && fromUri != null && fromUri.length() > 0
                && cache.contains(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            if (filePath == null || filePath.length() == 0) {
                return true;
            }
            // An existing file is deleted on AsyncFileDeleter, and the callback reports the
            // result.
            File file = new File(filePath);
            if (file.exists()) {
                (new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        // On success the entry stays in the cache, marked READY and no longer
                        // downloaded, and DELETED carries the old path. On failure ERROR carries a
                        // localized message, with the key in EXTRA_FILE. The service's own setters
                        // skip a cache that onDestroy has cleared meanwhile.
                        if (success) {
                            setDownloaded(fromUri, false);
                            setStatus(fromUri, CacheItem.Status.READY);
                            final Intent intent = new Intent();
                            intent.setAction(ACTION_DELETED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FROM_URI, fromUri);
                            intent.putExtra(EXTRA_TO_PATH, filePath);
                            sendBroadcast(intent);
                        } else {
                            final Intent intent = new Intent();
                            intent.setAction(ACTION_ERROR_CACHE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The message comes from a string resource, with the file path filled
                            // in as its format argument.
                            String msg = getString(R.string.unable_to_delete_file, filePath);
                            intent.putExtra(
                                    EXTRA_ERROR_MESSAGE,
                                    msg);
                            intent.putExtra(EXTRA_FILE, fromUri);
                            sendBroadcast(intent);
                        }
                    }
                })).execute(filePath);
            } else {
                // In both branches downloaded is cleared before the status is set, so when the
                // item becomes READY it is already marked not downloaded.
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Each branch ignores broadcasts whose URI is empty or fails cache.isCached, so a download
     * result for an item the current map does not know changes nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This test is separate from the chain below, but the actions differ, so at most one
            // branch runs for a broadcast.
            if (ACTION_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0 || !cache.isCached(fromUri)) {
                    return;
                }
                final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // The item moves to DOWNLOADING and is re-broadcast under the AudioCache action,
                // with the target path from the downloader.
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                Intent _intent = new Intent();
                _intent.setAction(ACTION_DOWNLOADING_CACHE);
                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                _intent.putExtra(EXTRA_FROM_URI, fromUri);
                _intent.putExtra(EXTRA_TO_PATH, toPath);
                sendBroadcast(_intent);
            }

            if (ACTION_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0 || !cache.isCached(fromUri)) {
                    return;
                }
                final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Marked downloaded before the status changes to DOWNLOADED; the autoplay flag the
                // downloader sends back is passed on, defaulting to false.
                cache.setDownloaded(fromUri, true);
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                boolean startPlaying = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                Intent _intent = new Intent();
                _intent.setAction(ACTION_DOWNLOADED_CACHE);
                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                _intent.putExtra(EXTRA_FROM_URI, fromUri);
                _intent.putExtra(EXTRA_TO_PATH, toPath);
                _intent.putExtra(EXTRA_AUTOPLAY, startPlaying);
                sendBroadcast(_intent);
            }
            else if (ACTION_CANCELLED_DOWNLOAD.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0 || !cache.isCached(fromUri)) {
                    return;
                }
                // A cancelled download only changes the item's status; broadcastCancelled is used
                // for saves and loads, not here.
                cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
            }
            else if (ACTION_ERROR_DOWNLOAD.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0 || !cache.isCached(fromUri)) {
                    return;
                }
                // With no message, broadcastError sends ERROR with an empty EXTRA_FILE, so
                // receivers cannot tell which item failed; with a message, the URI is included.
                cache.setStatus(fromUri, CacheItem.Status.ERROR);
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (msg == null || msg.length() == 0) {
                    broadcastError();
                } else {
                    Intent _intent = new Intent();
                    _intent.setAction(ACTION_ERROR_CACHE);
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    _intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
                    _intent.putExtra(EXTRA_FILE, fromUri);
                    sendBroadcast(_intent);
                }
            }
        }
    }

    /**
     * Carries the cache file name in EXTRA_FILENAME, not an item key, because it reports cancelled
     * saves and loads.
     */
    final void broadcastCancelled(final String name) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        sendBroadcast(intent);
    }

    /**
     * Sends no message and an empty EXTRA_FILE; used for failed saves and loads and for download
     * errors that arrive without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Skips a null or empty name, a cleared cache, or the name already being saved. A different
     * name is not blocked: after save "a" then "b", savingFileName is "b", so SAVED for "a" is
     * ignored and only the result for "b" clears saving.
     */
    final void startSave(final String name) {
        if (name != null && name.length() > 0 && cache != null && !name.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map goes to AudioCacheSaver as a parcelable extra; the saver writes what
            // the intent carries, not later changes.
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, ((AudioCacheMap) cache));
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, name);
            this.saving = true;
            this.savingFileName = name;
            startService(intent);
        }
    }

    /**
     * The same guard as startSave, keyed on loadingFileName. If the name started is the pending
     * one, it is cleared here. During a save the name becomes the pending load instead, which the
     * save's result starts, so the load never reads a file that is still being written.
     */
    final void startLoad(final String name) {
        if (name != null && name.length() > 0 && cache != null && !name.equals(this.loadingFileName)) {
            // The loading flag is not checked, so as with saves, a new name replaces
            // loadingFileName and the earlier load's result is ignored.
            if (this.saving) {
                this.pendingLoadName = name;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, name);
            this.loading = true;
            this.loadingFileName = name;
            startService(intent);
            if (name.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // SAVED, CANCELLED and ERROR are handled alike: only the result for savingFileName
            // counts, it sends its own AudioCache broadcast, and then any waiting load starts.
            if (ACTION_SAVED.equals(action)) {
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFileName)) {
                    final Intent _intent = new Intent();
                    _intent.setAction(ACTION_SAVED_CACHE);
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    _intent.putExtra(EXTRA_FILENAME, name);
                    sendBroadcast(_intent);
                    // saving must be cleared before startLoad, or startLoad would find a save
                    // still running and just put the name back as pending.
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // start pending load
                        startLoad(pendingLoadName);
                        // startLoad clears the pending name only when it actually starts that
                        // load; if that name is already loading it does nothing, and this line
                        // still drops the request.
                        pendingLoadName = "";
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFileName)) {
                    // A cancelled save reports the file name; a failed save below sends the
                    // generic ERROR with no name.
                    broadcastCancelled(name);
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // start pending load
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // start pending load
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED replaces the whole cache with the map from the broadcast and makes its file
            // the destroy-time save target, so onDestroy writes back to the file it came from.
            if (ACTION_LOADED.equals(action)) {
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(loadingFileName)) {
                    defaultFileName = name;
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (name.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                    // The loaded map gets the same forwarding listener as in onCreate, so its
                    // status changes keep reaching the broadcasts and the external listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(final String name, final CacheItem.Status status) {
                            broadcastStatusChange(name, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(name, status);
                            }
                        }
                    });
                    final Intent _intent = new Intent();
                    _intent.setAction(ACTION_LOADED_CACHE);
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    _intent.putExtra(EXTRA_FILENAME, name);
                    sendBroadcast(_intent);
                    // The load is cleared only after LOADED_CACHE is sent; a cancelled or failed
                    // load below leaves the current cache and defaultFileName unchanged.
                    loading = false;
                    loadingFileName = "";
                }
            } else if (ACTION_CANCELLED_LOAD.equals(action)) {
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(loadingFileName)) {
                    broadcastCancelled(name);
                    loading = false;
                    loadingFileName = "";
                }
            } else if (ACTION_ERROR_LOAD.equals(action)) {
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

}
