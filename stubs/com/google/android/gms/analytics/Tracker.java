/*
 * Stand-in for Google Analytics' Tracker in this build: it keeps the hits and the referrer it is
 * given, in public fields, instead of sending them.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<>();
    public String referrer;

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }
}
