package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * The track data that the cache service keeps for the screen; the activity only holds one and
 * drops it when the cache service disconnects.
 */
public class TrackDataCache {
}
