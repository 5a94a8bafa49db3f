/*
 * Stand-in for Pushwoosh's PushFragment in this build: registering for pushes and handing over a
 * new intent do nothing.
 */
package com.pushwoosh.fragment;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public class PushFragment {
    public static void init(FragmentActivity activity) {
    }

    public static void onNewIntent(FragmentActivity activity, Intent intent) {
    }
}
