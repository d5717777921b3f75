package com.gardelio.kendang.dangdutkoplo;

/**
 * The type under which the screens keep the bound {@link AudioCacheService}.
 */
interface AudioCacheApi {
}
