/*
 * Changes the user's password, then signs in again with the new one so the stored session stays
 * valid. Submit marks empty fields, focuses the first empty one and, once all three fields are
 * filled, calls changePassword. changePassword checks that the two new entries match, remembers
 * the new password in mPassword and sends a ChangePasswordRequest. Both this request and the
 * sign-in request that follows report back to this same dialog, so onResponse tells them apart by
 * request type. The sign-in result then gives AppContext a new token before a confirmation is
 * shown.
 */
package com.caldato.baseapp.dialogs.profileDialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.dialogs.RequestDialog;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.AccountManagement.ChangePasswordRequest;
import com.caldato.baseapp.http.impl.AccountManagement.SignInRequests.SignInViaCredentialsRequest;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.FontUtil;

/**
 * "Change Password" dialog
 */
public class ChangePasswordDialog extends RequestDialog implements HTTPServiceProxyListener, View.OnFocusChangeListener {

    /** new password of the user */
    private String mPassword;

    /**
     * All three fields use this dialog as their focus listener, so updateEditTextState runs each
     * time one of them gains or loses focus.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // perform super.onActivityCreated
        super.onActivityCreated(savedInstanceState);

        // get content view
        LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.change_password_dialog, null);

        ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());
        ((TextView) view.findViewById(R.id.tvPasswordChanged)).setTypeface(FontUtil.getGeorgia());

        final EditText etCurrentPassword = (EditText) view.findViewById(R.id.etCurrentPassword);
        etCurrentPassword.setOnFocusChangeListener(this);
        etCurrentPassword.setTypeface(Typeface.DEFAULT);

        final EditText etNewPassword = (EditText) view.findViewById(R.id.etNewPassword);
        etNewPassword.setOnFocusChangeListener(this);
        etNewPassword.setTypeface(Typeface.DEFAULT);

        final EditText etConfirmNewPassword = (EditText) view.findViewById(R.id.etConfirmNewPassword);
        etConfirmNewPassword.setOnFocusChangeListener(this);
        etConfirmNewPassword.setTypeface(Typeface.DEFAULT);

        Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is restyled first so that all empty ones turn orange together,
                // before focus moves to just one of them.
                updateEditTextState(etCurrentPassword);
                updateEditTextState(etNewPassword);
                updateEditTextState(etConfirmNewPassword);

                // The first empty field, checked in the order current, new, confirm, gets focus
                // and the keyboard. The request is only built when none of the three is empty.
                if (etCurrentPassword.getText().length() == 0) {
                    etCurrentPassword.requestFocus();
                    AppUtils.showKeyboard(etCurrentPassword);
                } else if (etNewPassword.getText().length() == 0) {
                    etNewPassword.requestFocus();
                    AppUtils.showKeyboard(etNewPassword);
                } else if (etConfirmNewPassword.getText().length() == 0) {
                    etConfirmNewPassword.requestFocus();
                    AppUtils.showKeyboard(etConfirmNewPassword);
                } else {
                    changePassword(etCurrentPassword.getText().toString(),
                            etNewPassword.getText().toString(),
                            etConfirmNewPassword.getText().toString());
                }
            }
        });

        setContentView(view);
    }

    /**
     * Change the password of the user
     *
     * @param currentPassword
     *            the current password of the user
     * @param newPassword
     *            the new password of the user (initial)
     * @param confirmedNewPassword
     *            confirmed new password of the user
     */
    private void changePassword(String currentPassword, String newPassword, String confirmedNewPassword) {
        // The comparison is exact and case-sensitive: "Secret1" against "secret1" fails, shows the
        // mismatch error and sends nothing.
        boolean passwordsMatch = newPassword.equals(confirmedNewPassword);

        if (passwordsMatch) {
            // save password
            mPassword = newPassword;

            // The current password, the new password and the session token travel together in one
            // request.
            ChangePasswordRequest request = new ChangePasswordRequest(currentPassword, newPassword, AppContext.getInstance().getToken());
            request.setTaskListener(this);
            performRequest(request);
        } else {
            ErrorDialog dialog = ErrorDialog.newInstance(null, getResources().getString(R.string.password_mismatch));
            dialog.show(getFragmentManager(), "errorDialog");
        }
    }

    @Override
    public void onStartService(HTTPServiceProxy httpServiceProxy, boolean addToQueue) {
        // show loader
        showLoader();
    }

    @Override
    public void onInProgress(HTTPServiceProxy httpServiceProxy) {
        // show loader
        showLoader();
    }

    @Override
    public void onResponse(HTTPServiceProxy httpServiceProxy, Object object) {
        // The first success is the password change, whose payload is ignored. It is followed by a
        // credentials sign-in built from the profile e-mail and the mPassword value saved in
        // changePassword.
        if(httpServiceProxy instanceof ChangePasswordRequest){
            SignInViaCredentialsRequest request = new SignInViaCredentialsRequest(AppContext.getInstance().getProfile().getEmail(), mPassword);
            request.setTaskListener(this);
            performRequest(request);
        } else{
            // The sign-in payload is read as an array: index 0 is the token String, index 1 an
            // expiry Long unboxed to long, and index 2 a Boolean flag.
            if (object != null) {
                Object[] data = (Object[]) object;
                String token = (String) data[0];
                long tokenExpiresIn = (Long) data[1];
                boolean freeExpired = (Boolean) data[2];

                // The new token is handed to AppContext, so requests made after this one use the
                // session created with the new password.
                AppContext.getInstance().userDidLoggedIn(token, tokenExpiresIn, freeExpired);

                showMainLayout();
                // The confirmation text is shown and the form panel hidden (keeping its space)
                // before the delayed close.
                getView().findViewById(R.id.tvPasswordChanged).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.work_plate).setVisibility(View.INVISIBLE);

                dismissAfter(2000);
            } else {
                // A null sign-in payload goes through onError with a null response, so the error
                // dialog opens without a message.
                onError(httpServiceProxy, null);
            }
        }
    }

    @Override
    public void onSystemError(HTTPServiceProxy httpServiceProxy, Exception e) {
        // show main layout
        showMainLayout();

        // show error dialog
        NoConnectionDialog dialog = new NoConnectionDialog();
        dialog.show(getFragmentManager(), "noConnectionDialog");
    }

    /**
     * Used by the request framework and by the null-payload case above. The message comes from a
     * String or ErrorResponse, and otherwise stays null.
     */
    @Override
    public void onError(HTTPServiceProxy httpServiceProxy, Object response) {
        // show main layout
        showMainLayout();

        String message = null;
        if (response instanceof String) {
            message = (String) response;
        } else if (response instanceof ErrorResponse) {
            message = ((ErrorResponse) response).getMessage();
        }

        // show error dialog
        ErrorDialog.newInstance(null, message).show(getFragmentManager(), "errorDialog");
    }

    //Change state in edit text
    private void updateEditTextState(EditText editText) {
        // A field looks normal if it has text or currently has focus. For example, tapping into an
        // empty field clears its orange state, and leaving it empty turns it orange again.
        if (editText.getText().length() > 0 || editText.hasFocus()) {
            editText.setBackgroundResource(R.drawable.input);
            editText.setHintTextColor(getResources().getColor(R.color.grey_light));
        } else {
            editText.setBackgroundResource(R.drawable.input_error);
            editText.setHintTextColor(getResources().getColor(R.color.orange));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only EditTexts are registered with this listener, and the type check keeps the cast from
        // failing if another view is ever added.
        if (v instanceof EditText) {
            updateEditTextState((EditText) v);
        }
    }
}
