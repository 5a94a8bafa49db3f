/*
 * Builds a sign-up request for credentials, Facebook or Google Plus and reports the outcome to the
 * hosting activity, which onAttach requires to be a SignUpRequestListener. newInstance stores the
 * way, login, secret and subscribe flag as arguments. getRequest picks the request class from the
 * way and passes the same three values to each. The response hooks pass either a Profile or a
 * failure to the activity.
 */
package com.caldato.baseapp.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests.SignUpViaCredentialsRequest;
import com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests.SignUpViaFacebookRequest;
import com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests.SignUpViaGooglePlusRequest;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;
import com.caldato.baseapp.http.model.Profile;

public class SignUpRequestFragment extends RequestFragment {
    public static final String ARG_LOGIN = "ARG_LOGIN";
    public static final String ARG_PASSWORD = "ARG_PASSWORD";
    public static final String ARG_SIGN_IN_UP_WAY = "ARG_SIGN_IN_UP_WAY";
    public static final String ARG_SUBSCRIBE = "ARG_SUBSCRIBE";

    /**
     * The token parameter is stored under ARG_PASSWORD whatever the way, so for CREDENTIALS it
     * must carry the password and for the social ways the provider token.
     */
    public static RequestFragment newInstance(SignInUpWays signUpWay, String login, String token, boolean subscribe) {
        SignUpRequestFragment fragment = new SignUpRequestFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SIGN_IN_UP_WAY, signUpWay);
        args.putString(ARG_LOGIN, login);
        args.putString(ARG_PASSWORD, token);
        args.putBoolean(ARG_SUBSCRIBE, subscribe);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof SignUpRequestListener)) {
            throw new RuntimeException("Wrong interface type");
        }
    }

    @Override
    protected BaseHTTPRequest getRequest(Bundle args) {
        // As in sign-in, a missing way key makes this switch throw NullPointerException, and
        // constants other than the three handled yield a null request.
        switch ((SignInUpWays) args.getSerializable(ARG_SIGN_IN_UP_WAY)) {
            case CREDENTIALS:
                return new SignUpViaCredentialsRequest(args.getString(ARG_LOGIN), args.getString(ARG_PASSWORD), args.getBoolean(ARG_SUBSCRIBE));
            case FACEBOOK:
                return new SignUpViaFacebookRequest(args.getString(ARG_LOGIN), args.getString(ARG_PASSWORD), args.getBoolean(ARG_SUBSCRIBE));
            case GOOGLE_PLUS:
                return new SignUpViaGooglePlusRequest(args.getString(ARG_LOGIN), args.getString(ARG_PASSWORD), args.getBoolean(ARG_SUBSCRIBE));
            default:
                return null;
        }
    }

    @Override
    public void onServiceResponse(String name, HTTPServiceProxy proxy, Object response) {
        // Only a Profile counts as success; a null response or any other type reaches
        // onSignUpFailure with a null error.
        if (response != null && response instanceof Profile) {
            ((SignUpRequestListener) getActivity()).onSignUpSuccess((Profile) response);
        } else {
            ((SignUpRequestListener) getActivity()).onSignUpFailure(null);
        }
    }

    @Override
    protected void onError(String name, HTTPServiceProxy proxy, Object error) {
        ((SignUpRequestListener) getActivity()).onSignUpFailure(error);
    }

    @Override
    protected void onSystemError(String name, HTTPServiceProxy proxy, Exception e) {
        ((SignUpRequestListener) getActivity()).onSignUpFailure(e);
    }
}
