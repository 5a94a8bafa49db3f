package com.caldato.baseapp.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A session with a social provider. login() hands the provider's sign-in intent to the last added
 * SSOStartListener (the screen in front), which starts it for a result; the answer comes back
 * through onSSOResult and is told to the login listeners.
 */
public class Social {
    public static final String ACTION_SIGN_IN = "com.caldato.baseapp.social.SIGN_IN";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_SERVICE_DISABLED = "service_disabled";

    private final String mProviderPackage;
    private final List<SocialLoginListener> mLoginListeners = new ArrayList<>();
    private final List<SSOStartListener> mSSOStartListeners = new ArrayList<>();
    private String mAccessToken;
    private boolean mResultPending;

    Social(String providerPackage) {
        mProviderPackage = providerPackage;
    }

    public void login(Activity activity) {
        if (mSSOStartListeners.isEmpty()) {
            return;
        }
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(mProviderPackage);
        mSSOStartListeners.get(mSSOStartListeners.size() - 1).onStartSingleSignOn(intent);
    }

    /**
     * Ends the session. A sign-in still waiting for its answer is cancelled, so its listeners
     * remove themselves and a new attempt does not stack on top of them.
     */
    public void logout(Context context) {
        mAccessToken = null;
        mResultPending = false;
        for (SocialLoginListener listener : new ArrayList<>(mLoginListeners)) {
            listener.userLoginCancel();
        }
    }

    /**
     * An answer with no login listener yet (the provider failed to start inside login(), before
     * the caller added its listener) is told to the next listener added.
     */
    public void onSSOResult(Activity activity, Intent data) {
        String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        boolean serviceDisabled = data != null && data.getBooleanExtra(EXTRA_SERVICE_DISABLED, false);
        mAccessToken = serviceDisabled || token == null || token.length() == 0 ? null : token;
        mResultPending = mLoginListeners.isEmpty();
        tellLoginListeners();
    }

    private void tellLoginListeners() {
        for (SocialLoginListener listener : new ArrayList<>(mLoginListeners)) {
            if (mAccessToken != null) {
                listener.userLoggedIn();
            } else {
                listener.userLoginError();
            }
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    public void addLoginListener(SocialLoginListener listener) {
        mLoginListeners.add(listener);
        if (mResultPending) {
            mResultPending = false;
            tellLoginListeners();
        }
    }

    public void removeLoginListener(SocialLoginListener listener) {
        mLoginListeners.remove(listener);
    }

    public void addSSOStartListener(SSOStartListener listener) {
        mSSOStartListeners.add(listener);
    }

    public void removeSSOStartListener(SSOStartListener listener) {
        mSSOStartListeners.remove(listener);
    }
}
