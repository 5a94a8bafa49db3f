package com.caldato.baseapp.fragments;

/**
 * Implemented by the activities that host a SignInRequestFragment.
 */
public interface SignInRequestListener {

    /**
     * The values are those AppContext.userDidLoggedIn takes.
     */
    void onSignInSuccess(String token, long expirationTime, boolean profileReactivated);

    void onSignInFailure(Object error);
}
