package com.garleno.skssf;

/**
 * Stand-in for the ad service, which this build does not have: its calls do nothing visible. The
 * screens call it where the real service would load or refresh their ads.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load the ads of the screen's ad layout; the stand-in shows none. */
    public static void loadAds() {
    }

    /** Would refresh the ads shown; the stand-in shows none. */
    public static void refreshAds() {
    }
}
