/*
 * A dialog asks for an account email, checks it against Patterns.EMAIL_ADDRESS and sends a
 * ResetPasswordRequest, with itself as the listener. While the request runs it shows a loader. On
 * success it swaps the input area for a notice naming the address and closes itself after
 * DURATION_BEFORE_DISMISS. A system error opens a NoConnectionDialog. A server error opens an
 * ErrorDialog carrying the message, when the error is a String or an ErrorResponse. The typed
 * address is stored in mUserEmail when the user submits, so onResponse can show it later.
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

import com.caldato.baseapp.R;
import com.caldato.baseapp.custom.CancelableEditText;
import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.dialogs.RequestDialog;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.AccountManagement.ResetPasswordRequest;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.utils.FontUtil;

public class ForgotPasswordDialog extends RequestDialog implements HTTPServiceProxyListener {
	/**
	 * 2 * 1000 = 2000 milliseconds, the value passed to dismissAfter once a reset succeeds.
	 */
	public static final int DURATION_BEFORE_DISMISS = 2 * 1000; // 2 secs
	/**
	 * Overwritten on each submit, even when the text then fails validation. onResponse reads it to
	 * fill the confirmation label.
	 */
	private String mUserEmail;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		final LinearLayout mainLayout = (LinearLayout) View.inflate(getActivity(), R.layout.forgot_password_dialog, null);

		((TextView) mainLayout.findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());
		((TextView) mainLayout.findViewById(R.id.tvInstructionSent)).setTypeface(FontUtil.getGeorgia());
		((TextView) mainLayout.findViewById(R.id.tvInstructionsWillBeSent)).setTypeface(FontUtil.getGeorgia());
		((TextView) mainLayout.findViewById(R.id.tvEmailSentTo)).setTypeface(FontUtil.getGeorgiai());

		final CancelableEditText etEmail = (CancelableEditText) mainLayout.findViewById(R.id.etEmail);
		// Typing again clears the error styling that resetPassword applies to invalid input.
		etEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				etEmail.setBackgroundResource(R.drawable.input);
				etEmail.setHintTextColor(getResources().getColor(R.color.grey_light));
				etEmail.setHint(R.string.forgot_password_hint);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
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
				// Stored before validation so that the value is still available when the
				// asynchronous response arrives.
				mUserEmail = etEmail.getText().toString();
				resetPassword(mUserEmail);
			}
		});

		((Button) mainLayout.findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUserEmail = etEmail.getText().toString();
				resetPassword(mUserEmail);
			}
		});

		setContentView(mainLayout);
	}

	private void resetPassword(String email) {

		// Only a matching address is sent. Otherwise the field is cleared and styled as an error,
		// and no request is made.
		if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

			ResetPasswordRequest request = new ResetPasswordRequest(email);
			request.setTaskListener(ForgotPasswordDialog.this);
			performRequest(request);
		} else {
			CancelableEditText etEmail = (CancelableEditText) getView().findViewById(R.id.etEmail);
			// setText triggers the watcher's reset, so the error background and hint have to be
			// set after it.
			etEmail.setText("");
			etEmail.setBackgroundResource(R.drawable.input_error);
			etEmail.setHintTextColor(getResources().getColor(R.color.orange));
			etEmail.setHint(R.string.try_again);
		}
	}

	@Override
	public void onStartService(HTTPServiceProxy proxy, boolean isCacheResponse) {
		showLoader();
	}

	@Override
	public void onInProgress(HTTPServiceProxy proxy) {
		showLoader();
	}

	@Override
	public void onResponse(HTTPServiceProxy proxy, Object result) {
		showMainLayout();

		((TextView) getView().findViewById(R.id.tvEmailSentTo)).setText(mUserEmail);
		// INVISIBLE hides the email input but keeps its space in the layout while the text plate
		// is shown.
		getView().findViewById(R.id.email_plate).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.text_plate).setVisibility(View.VISIBLE);

		// The result object is not read. Any successful response leads to the notice and an
		// automatic close two seconds later.
		dismissAfter(DURATION_BEFORE_DISMISS);
	}

	@Override
	public void onSystemError(HTTPServiceProxy proxy, Exception e) {
		showMainLayout();

		// A new NoConnectionDialog is created and shown on each system error, and the reset dialog
		// stays open.
		NoConnectionDialog noConnectionDialog = new NoConnectionDialog();
		noConnectionDialog.show(getFragmentManager(), "noConnectionDialog");
	}

	@Override
	public void onError(HTTPServiceProxy proxy, Object error) {
		showMainLayout();

		// The message stays null for error types other than String or ErrorResponse. The
		// ErrorDialog is given a null title in every case.
		String message = null;
		if (error instanceof String) {
			message = (String) error;
		} else if (error instanceof ErrorResponse) {
			message = ((ErrorResponse) error).getMessage();
		}

		ErrorDialog errorDialog = ErrorDialog.newInstance(null, message);
		errorDialog.show(getFragmentManager(), "errorDialog");
	}
}
