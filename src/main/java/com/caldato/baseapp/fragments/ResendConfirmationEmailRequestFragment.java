/*
 * Asks the server to resend the account confirmation email for a user token, through
 * RequestFragment, and reports to the hosting activity as a
 * ResendConfirmationEmailRequestListener. A progress dialog is shown because ARG_NO_DIALOG is
 * never set. Success carries no data. Server errors and exceptions both reach the one failure
 * method.
 */
package com.caldato.baseapp.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.impl.AccountManagement.ResendConfirmationEmailRequest;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class ResendConfirmationEmailRequestFragment extends RequestFragment {

	private static final String ARG_TOKEN = "ARG_TOKEN";
	
	public static RequestFragment newInstance(String userToken) {	
		
		RequestFragment f = new ResendConfirmationEmailRequestFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString(ARG_TOKEN, userToken);
		// ARG_NO_DIALOG is left unset, and getBoolean defaults it to false in onCreate, so the
		// ProgressDialog is built and shown while the request runs.
		f.setArguments(arguments);
		
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without the listener interface fails here instead of at a later cast.
		if (!(activity instanceof ResendConfirmationEmailRequestListener)) throw new RuntimeException("Wrong interface type");
	}

	@Override
	protected BaseHTTPRequest getRequest(Bundle arguments) {
		return new ResendConfirmationEmailRequest(arguments.getString(ARG_TOKEN));
	}
	
	/**
	 * The response payload is ignored; only the fact of success is reported.
	 */
	@Override
	public void onServiceResponse(String tag, HTTPServiceProxy proxy,
			Object result) {
		((ResendConfirmationEmailRequestListener) getActivity()).onResendConfirmationEmailSuccess();		
	}

	@Override
	protected void onError(String tag, HTTPServiceProxy proxy, Object error) {
		((ResendConfirmationEmailRequestListener) getActivity()).onResendConfirmationEmailFailure(error);		
	}

	/**
	 * The exception is passed as the error Object, so the listener must handle both exceptions and
	 * server error values.
	 */
	@Override
	protected void onSystemError(String tag, HTTPServiceProxy proxy,
			Exception e) {
		((ResendConfirmationEmailRequestListener) getActivity()).onResendConfirmationEmailFailure(e);		
	}
	
	/**
	 * The activity you start this fragment from needs to implement this listener
	 * to get our output!
	 */
	public static interface ResendConfirmationEmailRequestListener {
		
		void onResendConfirmationEmailSuccess();
		void onResendConfirmationEmailFailure(Object error);		
	}
}
