package com.caldato.baseapp.social;

/**
 * Told how a sign-in with a social provider ended. A listener may remove itself inside the call.
 */
public interface SocialLoginListener {
    void userLoggedIn();

    void userLoginError();

    void userLoginCancel();
}
