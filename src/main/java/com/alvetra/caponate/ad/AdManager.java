/*
 * Lazily creates one shared instance on the first getInstance call, holding an ads flag that stays
 * true until setHasAds changes it.
 */
package com.alvetra.caponate.ad;

public class AdManager {
    private static AdManager instance;
    private boolean hasAds = true;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void setHasAds(boolean hasAds) {
        this.hasAds = hasAds;
    }
}
