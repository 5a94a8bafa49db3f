/*
 * A dialog collects an email address to finish a Facebook sign-up, checks it with
 * Patterns.EMAIL_ADDRESS and, if it is valid, sends a SignUpViaFacebookRequest built from the
 * stored Facebook access token, the password given through setPassword and the typed address. This
 * dialog is the request's listener. It shows the loader while the request runs and restores the
 * main layout when a result or error arrives. Every outcome is passed to the hosting activity,
 * which is cast to SignUpRequestListener, so the activity must implement that interface.
 * setPassword has to be called before the user submits, because the password is read only when the
 * request is built.
 */
package com.caldato.baseapp.dialogs.profileDialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.custom.CancelableEditText;
import com.caldato.baseapp.dialogs.RequestDialog;
import com.caldato.baseapp.fragments.SignUpRequestListener;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests.SignUpViaFacebookRequest;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.social.SessionStore;
import com.caldato.baseapp.social.Social;
import com.caldato.baseapp.utils.FontUtil;

public class EmailInputDialog extends RequestDialog implements HTTPServiceProxyListener {
	/**
	 * Assigned only through setPassword and passed unchanged into the sign-up request, so it is
	 * null if the caller never sets it.
	 */
	private String mPassword;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Inflated without a parent and passed to setContentView only after every view in it has
		// its typeface and listeners set.
		final LinearLayout mainLayout = (LinearLayout) View.inflate(getActivity(), R.layout.email_input_dialog, null);

		((TextView) mainLayout.findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());
		((TextView) mainLayout.findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());
		((TextView) mainLayout.findViewById(R.id.tvChangeEmailNotice)).setTypeface(FontUtil.getGeorgia());
		((TextView) mainLayout.findViewById(R.id.tvInstructionSent)).setTypeface(FontUtil.getGeorgia());
		((TextView) mainLayout.findViewById(R.id.tvEmailSentTo)).setTypeface(FontUtil.getGeorgiai());

		final CancelableEditText etEmail = (CancelableEditText) mainLayout.findViewById(R.id.etEmail);
		// Any edit clears the error look that updateEmail applies to invalid input and brings back
		// the normal background, hint colour and hint.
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
		// The field's own accept action submits the same way as the Save button, its cancel action
		// dismisses the dialog, and starting to edit resets the error styling.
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
				updateEmail(etEmail.getText().toString());
			}
		});

		((Button) mainLayout.findViewById(R.id.btnSave)).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateEmail(etEmail.getText().toString());
				}
			}
		);

		((Button) mainLayout.findViewById(R.id.btnCancel)).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			}
		);

		setContentView(mainLayout);
	}

	private void updateEmail(String email) {

		// Only text that the platform email pattern matches is sent. Text with no domain part
		// after the @, for example, takes the else branch and no request is made.
		if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

			((TextView) getView().findViewById(R.id.tvEmailSentTo)).setText(email);

			Social socialProvider = SessionStore.getFacebook(getActivity());
			SignUpViaFacebookRequest request = new SignUpViaFacebookRequest(socialProvider.getAccessToken(), mPassword, email, false);
			// Callbacks for this request come back to this dialog's onStartService, onInProgress,
			// onResponse, onSystemError and onError.
			request.setTaskListener(this);
			performRequest(request);
		} else {
			CancelableEditText etEmail = (CancelableEditText) getView().findViewById(R.id.etEmail);
			// The field is cleared before it is styled. setText fires the watcher's onTextChanged,
			// which restores the normal look, so the error background and hint are applied after
			// it to stay visible.
			etEmail.setText("");
			etEmail.setBackgroundResource(R.drawable.input_error);
			etEmail.setHintTextColor(getResources().getColor(R.color.orange));
			etEmail.setHint(R.string.try_again);
		}
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	@Override
	public void onStartService(HTTPServiceProxy proxy, boolean isCacheResponse) {
		// isCacheResponse is ignored, so a cached response and a network response both show the
		// loader.
		showLoader();
	}

	@Override
	public void onInProgress(HTTPServiceProxy proxy) {
		showLoader();
	}

	@Override
	public void onResponse(HTTPServiceProxy proxy, Object result) {
		Log.d("TAG", "EmailInputDialog onResponse() " + result);
		// The cast accepts a Profile or null. A null result is reported to the activity as a
		// failure with a null error.
		Profile profile = (Profile) result;

		showMainLayout();

		if (profile != null) {
			((SignUpRequestListener) getActivity()).onSignUpSuccess(profile);
		} else {
			((SignUpRequestListener) getActivity()).onSignUpFailure(null);
		}
	}

	@Override
	public void onSystemError(HTTPServiceProxy proxy, Exception e) {
		// Unlike onResponse, the activity is told first and the main layout is restored after it.
		Log.d("TAG", "EmailInputDialog onSystemError() " + e);

		((SignUpRequestListener) getActivity()).onSignUpFailure(e);

		showMainLayout();
	}

	@Override
	public void onError(HTTPServiceProxy proxy, Object error) {
		Log.d("TAG", "EmailInputDialog onError() " + error);

		// The message is taken from a String or an ErrorResponse and is used only in the log. Any
		// other error type leaves it null, and the activity always receives the raw error object.
		String message = null;
		if (error instanceof String) {
			message = (String) error;
		} else if (error instanceof ErrorResponse) {
			message = ((ErrorResponse) error).getMessage();
		}

		Log.d("TAG", "SignUpActivity onSignUpFailure() " + message + " | " + getActivity().getClass().getName());
		((SignUpRequestListener) getActivity()).onSignUpFailure(error);

		showMainLayout();
	}
}
