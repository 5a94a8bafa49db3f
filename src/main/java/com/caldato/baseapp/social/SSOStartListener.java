package com.caldato.baseapp.social;

import android.content.Intent;

/**
 * Starts the provider's sign-in intent for a result; the answer goes back to Social.onSSOResult.
 */
public interface SSOStartListener {
    void onStartSingleSignOn(Intent intent);
}
