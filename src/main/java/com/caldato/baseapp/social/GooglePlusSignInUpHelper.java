package com.caldato.baseapp.social;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/**
 * Google sign-in. connect() starts the provider's sign-in intent for a result; the activity passes
 * its results to onActivityResult, which keeps the token and tells the listener. The token is kept
 * for the app's lifetime, so a later screen can read it without connecting again.
 */
public class GooglePlusSignInUpHelper {
    public static final String GOOGLE_PACKAGE = "com.google.android.gms";
    private static final int RC_SIGN_IN = 556;

    private static String sUserToken;

    private final FragmentActivity mActivity;
    private final SocialLoginListener mListener;

    public GooglePlusSignInUpHelper(FragmentActivity activity, SocialLoginListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void connect() {
        Intent intent = new Intent(Social.ACTION_SIGN_IN);
        intent.setPackage(GOOGLE_PACKAGE);
        mActivity.startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Forgets the account signed in before, so the user chooses one again.
     */
    public void clearDefaultAccount() {
        sUserToken = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return false;
        }
        String token = data != null ? data.getStringExtra(Social.EXTRA_ACCESS_TOKEN) : null;
        if (resultCode == Activity.RESULT_CANCELED) {
            mListener.userLoginCancel();
        } else if (resultCode != Activity.RESULT_OK || token == null || token.length() == 0) {
            mListener.userLoginError();
        } else {
            sUserToken = token;
            mListener.userLoggedIn();
        }
        return true;
    }

    public AccountInfo getAccountInfo() {
        return new AccountInfo(sUserToken);
    }

    public static class AccountInfo {
        private final String mUserToken;

        AccountInfo(String userToken) {
            mUserToken = userToken;
        }

        public String getUserToken() {
            return mUserToken;
        }
    }
}
