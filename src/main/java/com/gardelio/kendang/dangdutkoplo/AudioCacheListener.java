package com.gardelio.kendang.dangdutkoplo;

/**
 * Told by an {@link AudioCacheMap} each time the state of one of its tracks is set.
 */
interface AudioCacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
