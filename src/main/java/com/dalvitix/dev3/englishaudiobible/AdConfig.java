/*
 * Lists the ad size choices a screen can pass to AdManager.loadAd.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Stand-in for the ad service's settings: the sizes a screen asks for. No ad is shown.
 */
public class AdConfig {
    public enum AdSize {
        BANNER, DEFAULT, CONTENT
    }
}
