/*
 * Asks the service to validate one password and hands the outcome to the hosting activity, which
 * onAttach requires to be a ValidatePasswordRequestListener. newInstance stores the password with
 * the no-dialog flag set to true, and getRequest wraps it in a ValidatePasswordRequest. A String
 * response goes to the success callback; any other response, service error or exception goes to
 * the failure callback.
 */
package com.caldato.baseapp.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.impl.AccountManagement.helpers.ValidatePasswordRequest;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class ValidatePasswordRequestFragment extends RequestFragment {
    /**
     * Private key local to this class; it matches SignInRequestFragment.ARG_PASSWORD only by
     * value, and each fragment reads its own arguments Bundle.
     */
    private static final String ARG_PASSWORD = "ARG_PASSWORD";

    public interface ValidatePasswordRequestListener {
        void onValidatePasswordSuccess(String error);
        void onValidatePasswordFailure(Object error);
    }

    public static RequestFragment newInstance(String password) {
        ValidatePasswordRequestFragment fragment = new ValidatePasswordRequestFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_NO_DIALOG", true);
        args.putString(ARG_PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof ValidatePasswordRequestListener)) {
            throw new RuntimeException("Wrong interface type");
        }
    }

    @Override
    protected BaseHTTPRequest getRequest(Bundle args) {
        return new ValidatePasswordRequest(args.getString(ARG_PASSWORD));
    }

    @Override
    public void onServiceResponse(String name, HTTPServiceProxy proxy, Object response) {
        // instanceof rejects null, so an empty response is reported as a failure with a null
        // error.
        if (response instanceof String) {
            ((ValidatePasswordRequestListener) getActivity()).onValidatePasswordSuccess((String) response);
        } else {
            ((ValidatePasswordRequestListener) getActivity()).onValidatePasswordFailure(null);
        }
    }

    @Override
    protected void onError(String name, HTTPServiceProxy proxy, Object error) {
        ((ValidatePasswordRequestListener) getActivity()).onValidatePasswordFailure(error);
    }

    @Override
    protected void onSystemError(String name, HTTPServiceProxy proxy, Exception e) {
        ((ValidatePasswordRequestListener) getActivity()).onValidatePasswordFailure(e);
    }
}
