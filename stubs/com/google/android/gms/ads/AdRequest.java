/*
 * Stand-in for the ads service's request: carries nothing, since no ad is ever loaded.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
