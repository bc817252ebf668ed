package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * The audio cache as a map from each item's name, its source URI, to its entry. Its downloads go
 * to one folder on external storage. The map travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A map with no entries, for callers that need one without making it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final synchronized boolean isCached(final String name) {
        return items.containsKey(name);
    }

    @Override
    public final synchronized boolean contains(final String name) {
        return items.containsKey(name);
    }

    @Override
    public final synchronized CacheItem.Status getStatus(final String name) {
        return getItem(name).status;
    }

    /**
     * A new name gets an entry with the name as its source URI. QUEUED and DOWNLOADING set the same
     * state; any other status ends a queued or running download's state, so CacheSyncTask does not
     * start it again and no cancel is offered for it.
     */
    @Override
    public final void setStatus(final String name, final CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = items.get(name);
            if (item == null) {
                item = new CacheItem();
                item.sourceUri = name;
                items.put(name, item);
            }
            item.status = status;
            if (status == CacheItem.Status.QUEUED) {
                item.state = CacheItem.State.QUEUED;
            } else if (status == CacheItem.Status.DOWNLOADING) {
                item.state = CacheItem.State.DOWNLOADING;
            } else if (item.state == CacheItem.State.QUEUED || item.state == CacheItem.State.DOWNLOADING) {
                item.state = CacheItem.State.STOPPED;
            }
        }
        if (listener != null) {
            listener.onStatusChanged(name, status);
        }
    }

    @Override
    public final synchronized String getFilePath(final String name) {
        return getItem(name).filePath;
    }

    @Override
    public final synchronized void setFilePath(final String name, final String filePath) {
        getItem(name).filePath = filePath;
    }

    @Override
    public final synchronized String getSourceUri(final String name) {
        return getItem(name).sourceUri;
    }

    @Override
    public final synchronized void setProgress(final String name, final int progress) {
        getItem(name).progress = progress;
    }

    @Override
    public final void setProgressAndStatus(final String name, final int progress, final CacheItem.Status status) {
        setProgress(name, progress);
        setStatus(name, status);
    }

    @Override
    public final synchronized void setDownloaded(final String key, final boolean downloaded) {
        getItem(key).downloaded = downloaded;
    }

    /**
     * The same URI always gets the same file, named from the URI with the extension of its last
     * path segment.
     */
    @Override
    public final String generateFilePath(final String uri) {
        String fileName = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
        String lastSegment = Uri.parse(uri).getLastPathSegment();
        int dot = lastSegment != null ? lastSegment.lastIndexOf('.') : -1;
        if (dot >= 0) {
            fileName += lastSegment.substring(dot);
        }
        return new File(getCacheFolder(), fileName).getPath();
    }

    @Override
    public final synchronized CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            map.items = (HashMap<String, CacheItem>) source.readSerializable();
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
