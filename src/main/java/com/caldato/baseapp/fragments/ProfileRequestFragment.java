/*
 * Fetches the user's profile with a token through RequestFragment and reports to the hosting
 * activity, which must implement ProfileRequestListener. newInstance stores the token and inverts
 * showDialog into ARG_NO_DIALOG. A Profile result goes to onProfileRequestSuccess. Anything else,
 * including null, server errors and exceptions, goes to onProfileRequestFailure.
 */
package com.caldato.baseapp.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.impl.AccountManagement.ProfileRequest;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;
import com.caldato.baseapp.http.model.Profile;

public class ProfileRequestFragment extends RequestFragment {

	public static final String ARG_TOKEN = "ARG_TOKEN";
	
	/**
	 * @param userToken - user token the profile is requested with
	 * @param showDialog - whether a progress dialog is shown during the request
	 */
	public static RequestFragment newInstance(String userToken, boolean showDialog) {	
		
		RequestFragment f = new ProfileRequestFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString(ARG_TOKEN, userToken);
		// Inverted because the base class reads a "no dialog" flag. For example, showDialog = true
		// stores false, so onCreate builds a ProgressDialog.
		arguments.putBoolean(RequestFragment.ARG_NO_DIALOG, !showDialog );
		f.setArguments(arguments);
		
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The check runs on attach, so the casts in the callbacks below hold for a host that
		// passed it.
		if (!(activity instanceof ProfileRequestListener)) throw new RuntimeException("Wrong interface type");
	}

	@Override
	protected BaseHTTPRequest getRequest(Bundle arguments) {
		
		// getRequest is called from RequestFragment.onCreate. The token is null if it was absent
		// from the arguments.
		return new ProfileRequest(arguments.getString(ARG_TOKEN));
	}
	
	@Override
	public void onServiceResponse(String tag, HTTPServiceProxy proxy,
			Object result) {
		
		ProfileRequestListener listener = (ProfileRequestListener) getActivity();
		// A non-Profile result, like a null one, becomes a failure with a null error. The listener
		// then cannot tell it apart from a failure with no details.
		if (result != null && result instanceof Profile) { 
			listener.onProfileRequestSuccess((Profile) result);
		} else {
			listener.onProfileRequestFailure(null);
		}
	}

	@Override
	protected void onError(String tag, HTTPServiceProxy proxy, Object error) {
		((ProfileRequestListener) getActivity()).onProfileRequestFailure(error);	
	}

	/**
	 * The exception is passed through the same failure method as server errors, so
	 * onProfileRequestFailure receives either kind as an Object.
	 */
	@Override
	protected void onSystemError(String tag, HTTPServiceProxy proxy,
			Exception e) {
		((ProfileRequestListener) getActivity()).onProfileRequestFailure(e);		
	}
	
	/**
	 * The activity you start this fragment from needs to implement this listener
	 * to get our output!
	 */
	public static interface ProfileRequestListener {
		
		void onProfileRequestSuccess(Profile profile);
		void onProfileRequestFailure(Object error);
	}
}
