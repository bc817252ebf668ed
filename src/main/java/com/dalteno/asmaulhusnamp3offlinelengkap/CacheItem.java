package com.dalteno.asmaulhusnamp3offlinelengkap;

import java.io.Serializable;

/**
 * One entry of the audio cache, keyed by its source URI: where the download goes, whether it is
 * on storage, how far it got, its last download status and what the item is doing now.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * What the item is doing: waiting for or running a download, or its playback.
     */
    public enum State {
        QUEUED, DOWNLOADING, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The last status reported for the item's download.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public State state = State.STOPPED;
    public Status status = Status.NONE;
    public int progress;
    public String filePath = "";
    public String sourceUri = "";

    /**
     * A new entry that is in no cache, so changes to it go nowhere.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
