package com.caldato.baseapp.fragments;

import com.caldato.baseapp.http.model.Profile;

/**
 * Implemented by the activities that host a SignUpRequestFragment or show an EmailInputDialog.
 */
public interface SignUpRequestListener {

    void onSignUpSuccess(Profile profile);

    void onSignUpFailure(Object error);
}
