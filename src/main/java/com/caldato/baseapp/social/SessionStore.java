/*
 * Keeps one Social session for the Facebook app package, shared by every caller.
 */
package com.caldato.baseapp.social;

import android.content.Context;

/**
 * Holds the one Facebook session of the app.
 */
public class SessionStore {
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private static Social sFacebook;

    /**
     * Synchronized so that concurrent first calls still create only one session; later calls
     * return it.
     */
    public static synchronized Social getFacebook(Context context) {
        if (sFacebook == null) {
            sFacebook = new Social(FACEBOOK_PACKAGE);
        }
        return sFacebook;
    }
}
