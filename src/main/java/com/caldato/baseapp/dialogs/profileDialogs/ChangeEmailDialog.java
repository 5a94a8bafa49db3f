/*
 * Lets the signed-in user submit a new e-mail address from a dialog prefilled with the profile's
 * current address. onActivityCreated builds the view, and accepting the edit field or pressing
 * Save both go to changeEmail. changeEmail checks the address locally and either marks the field
 * as invalid or sends a ChangeEmailRequest with this dialog as its listener. The request then
 * reports back through the listener methods: start and progress show the loader, and success swaps
 * the input panel for a confirmation text and closes the dialog after a delay. Failures restore
 * the main layout and open an error dialog.
 */
package com.caldato.baseapp.dialogs.profileDialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.custom.CancelableEditText;
import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.dialogs.RequestDialog;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.AccountManagement.ChangeEmailRequest;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.utils.FontUtil;

public class ChangeEmailDialog extends RequestDialog implements HTTPServiceProxyListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // perform super.onActivityCreated
        super.onActivityCreated(savedInstanceState);

        // get content view
        LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.change_email_dialog, null);

        ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());
        ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());
        ((TextView) view.findViewById(R.id.tvChangeEmailNotice)).setTypeface(FontUtil.getGeorgia());
        ((TextView) view.findViewById(R.id.tvInstructionSent)).setTypeface(FontUtil.getGeorgia());
        ((TextView) view.findViewById(R.id.tvEmailSentTo)).setTypeface(FontUtil.getGeorgiai());

        // Declared final so the anonymous listeners below can capture it and restyle or read the
        // same field.
        final CancelableEditText etEmail = (CancelableEditText) view.findViewById(R.id.etEmail);
        etEmail.setText(AppContext.getInstance().getProfile().getEmail());
        // Any text change clears the error styling that changeEmail applies to an invalid address,
        // bringing back the normal background, grey hint and default hint text.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etEmail.setBackgroundResource(R.drawable.input);
                etEmail.setHintTextColor(getResources().getColor(R.color.grey_light));
                etEmail.setHint(R.string.forgot_password_hint);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Starting to edit also clears the error styling. Cancelling the edit closes the whole
        // dialog, and accepting submits the text exactly as Save does.
        etEmail.setListener(new CancelableEditText.CancelableEditTextListener() {
            @Override
            public void onCancelableEditTextEditingStarted() {
                etEmail.setBackgroundResource(R.drawable.input);
                etEmail.setHintTextColor(getResources().getColor(R.color.grey_light));
                etEmail.setHint(R.string.forgot_password_hint);
            }

            @Override
            public void onCancelableEditTextEditingCanceled() {
                dismiss();
            }

            @Override
            public void onCancelableEditTextAccepted() {
                changeEmail(etEmail.getText().toString());
            }
        });

        Button btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEmail(etEmail.getText().toString());
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
    }

    /**
     * Change the e-mail of the user
     *
     * @param email
     *            the e-mail of the user
     */
    private void changeEmail(String email) {
        // The whole string must match the platform e-mail pattern, so an empty field fails and
        // takes the error branch.
        boolean isEmailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        if (isEmailValid) {
            // The confirmation text is filled before the request is sent, so onResponse only has
            // to toggle which panel is visible.
            TextView tvEmailSentTo = (TextView) getView().findViewById(R.id.tvEmailSentTo);
            tvEmailSentTo.setText(email);

            // The session token is read from AppContext at send time and sent alongside the new
            // address.
            ChangeEmailRequest request = new ChangeEmailRequest(email, AppContext.getInstance().getToken());
            request.setTaskListener(this);
            performRequest(request);
        } else {
            // Clearing the text fires the TextWatcher above, which resets the styling. The error
            // background and the orange "try again" hint must therefore be applied after setText,
            // or the watcher would undo them.
            CancelableEditText et = (CancelableEditText) getView().findViewById(R.id.etEmail);
            et.setText("");
            et.setBackgroundResource(R.drawable.input_error);
            et.setHintTextColor(getResources().getColor(R.color.orange));
            et.setHint(R.string.try_again);
        }
    }

    /**
     * Both the start and progress callbacks show the loader, so whichever one arrives first puts
     * up the loading state.
     */
    @Override
    public void onStartService(HTTPServiceProxy request, boolean addToQueue) {
        // show loader
        showLoader();
    }

    @Override
    public void onInProgress(HTTPServiceProxy request) {
        // show loader
        showLoader();
    }

    /**
     * The response body is not read; any success counts as accepted.
     */
    @Override
    public void onResponse(HTTPServiceProxy request, Object response) {
        // show confirmation text instead of the e-mail input
        showMainLayout();

        // INVISIBLE rather than GONE keeps the input panel's space, so the confirmation panel
        // replaces it without resizing the dialog.
        getView().findViewById(R.id.email_plate).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.text_plate).setVisibility(View.VISIBLE);

        //Dismiss dialog
        dismissAfter(2000);
    }

    /**
     * Network or system failures leave the input panel and the typed address in place so the user
     * can retry.
     */
    @Override
    public void onSystemError(HTTPServiceProxy request, Exception e) {
        // show main layout
        showMainLayout();

        // show error dialog
        NoConnectionDialog dialog = new NoConnectionDialog();
        dialog.show(getFragmentManager(), "noConnectionDialog");
    }

    @Override
    public void onError(HTTPServiceProxy request, Object response) {
        // show main layout
        showMainLayout();

        // The message is the String itself or the ErrorResponse's message; any other type leaves
        // it null, and the error dialog still opens with a null message.
        String message = null;
        if (response instanceof String) {
            message = (String) response;
        } else if (response instanceof ErrorResponse) {
            message = ((ErrorResponse) response).getMessage();
        }

        // show error dialog
        ErrorDialog.newInstance(null, message).show(getFragmentManager(), "errorDialog");
    }
}
