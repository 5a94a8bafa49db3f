/*
 * Builds a sign-in request for one of three ways (credentials, a Facebook token or a Google Plus
 * token) and reports the result to the hosting activity. A static factory packs the way and its
 * values into the fragment arguments. getRequest reads them back to pick the matching request
 * class. The response, error and system-error hooks pass the outcome to the activity as a
 * SignInRequestListener. onAttach must accept the activity first, because every callback casts
 * getActivity() to that listener without checking.
 */
package com.caldato.baseapp.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.impl.AccountManagement.SignInRequests.SignInViaCredentialsRequest;
import com.caldato.baseapp.http.impl.AccountManagement.SignInRequests.SignInViaFacebookRequest;
import com.caldato.baseapp.http.impl.AccountManagement.SignInRequests.SignInViaGooglePlusRequest;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class SignInRequestFragment extends RequestFragment {
    public static final String ARG_LOGIN = "ARG_LOGIN";
    public static final String ARG_PASSWORD = "ARG_PASSWORD";
    /**
     * Key for the SignInUpWays value that getRequest switches on; all three factories store it, so
     * every instance built through them has a way set.
     */
    public static final String ARG_SIGN_IN_UP_WAY = "ARG_SIGN_IN_UP_WAY";

    public static RequestFragment newInstanceCredentials(String login, String password) {
        SignInRequestFragment fragment = new SignInRequestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN, login);
        args.putString(ARG_PASSWORD, password);
        args.putSerializable(ARG_SIGN_IN_UP_WAY, SignInUpWays.CREDENTIALS);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The token goes under ARG_LOGIN and no password is stored, so getRequest hands the token to
     * the Facebook request as its only argument; the Google Plus factory below follows the same
     * layout.
     */
    public static RequestFragment newInstanceFacebook(String token) {
        SignInRequestFragment fragment = new SignInRequestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN, token);
        args.putSerializable(ARG_SIGN_IN_UP_WAY, SignInUpWays.FACEBOOK);
        fragment.setArguments(args);
        return fragment;
    }

    public static RequestFragment newInstanceGooglePlus(String token) {
        SignInRequestFragment fragment = new SignInRequestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN, token);
        args.putSerializable(ARG_SIGN_IN_UP_WAY, SignInUpWays.GOOGLE_PLUS);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejecting the activity here means a wrong host fails at attach time, before the
        // unchecked listener casts in the callbacks below could throw ClassCastException.
        if (!(activity instanceof SignInRequestListener)) {
            throw new RuntimeException("Wrong interface type");
        }
    }

    @Override
    protected BaseHTTPRequest getRequest(Bundle args) {
        // If the Bundle lacks the way key, this switch on null throws NullPointerException; the
        // default branch returns null only for SignInUpWays constants other than the three handled
        // here.
        switch ((SignInUpWays) args.getSerializable(ARG_SIGN_IN_UP_WAY)) {
            case CREDENTIALS:
                return new SignInViaCredentialsRequest(args.getString(ARG_LOGIN), args.getString(ARG_PASSWORD));
            case FACEBOOK:
                return new SignInViaFacebookRequest(args.getString(ARG_LOGIN));
            case GOOGLE_PLUS:
                return new SignInViaGooglePlusRequest(args.getString(ARG_LOGIN));
            default:
                return null;
        }
    }

    @Override
    public void onServiceResponse(String name, HTTPServiceProxy proxy, Object response) {
        // A null response is reported as a failure with a null error rather than as success, so
        // onSignInFailure must accept null.
        if (response != null) {
            // The response must be an array of at least three items in this order: the token
            // String, a boxed Long expiration time and a boxed Boolean reactivated flag. Any other
            // boxed type, such as Integer for the time, throws ClassCastException.
            Object[] responseOut = (Object[]) response;
            String accessToken = (String) responseOut[0];
            long expirationTime = (long) responseOut[1];
            boolean profileReactivated = (boolean) responseOut[2];

            ((SignInRequestListener) getActivity()).onSignInSuccess(accessToken, expirationTime, profileReactivated);
        } else {
            ((SignInRequestListener) getActivity()).onSignInFailure(null);
        }
    }

    @Override
    protected void onError(String name, HTTPServiceProxy proxy, Object error) {
        ((SignInRequestListener) getActivity()).onSignInFailure(error);
    }

    @Override
    protected void onSystemError(String name, HTTPServiceProxy proxy, Exception e) {
        ((SignInRequestListener) getActivity()).onSignInFailure(e);
    }
}
