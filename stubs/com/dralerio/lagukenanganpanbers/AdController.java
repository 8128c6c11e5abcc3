package com.dralerio.lagukenanganpanbers;

/**
 * Stand-in for the ad service's controller type: ads are not rebuilt here. AudioCacheService is one,
 * and the screens keep a reference to it that they only clear.
 */
public interface AdController {
}
