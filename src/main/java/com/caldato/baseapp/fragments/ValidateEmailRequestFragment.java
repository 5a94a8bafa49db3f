/*
 * Asks the service to validate one email address and passes the service's answer to the hosting
 * activity. newInstance stores the address with the no-dialog flag set, and getRequest wraps it in
 * a ValidateEmailRequest. A String response goes to onValidateEmailSuccess; any other response,
 * service error or exception goes to onValidateEmailFailure.
 */
package com.caldato.baseapp.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.impl.AccountManagement.helpers.ValidateEmailRequest;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class ValidateEmailRequestFragment extends RequestFragment {
    private static final String ARG_EMAIL = "ARG_EMAIL";

    public interface ValidateEmailRequestListener {
        /**
         * Success only means the service returned a String; that String is passed through
         * unchanged as the parameter named error.
         */
        void onValidateEmailSuccess(String error);

        void onValidateEmailFailure(Object error);
    }

    public static RequestFragment newInstance(String email) {
        ValidateEmailRequestFragment fragment = new ValidateEmailRequestFragment();
        Bundle args = new Bundle();
        // Set to true unconditionally, unlike UpdateProfileRequestFragment, where the caller's
        // showActivity decides the value.
        args.putBoolean("ARG_NO_DIALOG", true);
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof ValidateEmailRequestListener)) {
            throw new RuntimeException("Wrong interface type");
        }
    }

    @Override
    protected BaseHTTPRequest getRequest(Bundle args) {
        return new ValidateEmailRequest(args.getString(ARG_EMAIL));
    }

    @Override
    public void onServiceResponse(String name, HTTPServiceProxy proxy, Object response) {
        // A null or non-String response becomes a failure with a null error, since instanceof
        // rejects both.
        if (response instanceof String) {
            ((ValidateEmailRequestListener) getActivity()).onValidateEmailSuccess((String) response);
        } else {
            ((ValidateEmailRequestListener) getActivity()).onValidateEmailFailure(null);
        }
    }

    @Override
    protected void onError(String name, HTTPServiceProxy proxy, Object error) {
        ((ValidateEmailRequestListener) getActivity()).onValidateEmailFailure(error);
    }

    @Override
    protected void onSystemError(String name, HTTPServiceProxy proxy, Exception e) {
        ((ValidateEmailRequestListener) getActivity()).onValidateEmailFailure(e);
    }
}
