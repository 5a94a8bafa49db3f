/*
 * Runs a FreshPicksRequest through RequestFragment without a progress dialog and reports to the
 * hosting activity as a SearchRequestListener. Success calls searchResult with two nulls. Both
 * kinds of error go to searchError.
 */
package com.caldato.baseapp.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;
import com.caldato.baseapp.http.impl.FreshPicksRequest;

/**
 * Makes the fresh picks request for the search screen without a progress dialog.
 * The result itself is not passed on; the listener only gets notified.
 */
public class FreshlyPickedRequestFragment extends RequestFragment{

	public static RequestFragment newInstance() {	
		
		RequestFragment f = new FreshlyPickedRequestFragment();
		
		Bundle arguments = new Bundle();
		// ARG_NO_DIALOG set to true makes RequestFragment.onCreate skip building the
		// ProgressDialog, so showing and cancelling it do nothing.
		arguments.putBoolean(RequestFragment.ARG_NO_DIALOG, true);
		f.setArguments(arguments);
		
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not a SearchRequestListener fails at attach time rather than at the first
		// callback cast.
		if (!(activity instanceof SearchRequestListener)) throw new RuntimeException("Wrong interface type");
	}

	@Override
	protected BaseHTTPRequest getRequest(Bundle arguments) {
		// The arguments are ignored; the request takes no parameters.
		return new FreshPicksRequest();
	}
	
	@Override
	public void onServiceResponse(String tag, HTTPServiceProxy proxy,
			Object result) {
		
		SearchRequestListener listener = (SearchRequestListener) getActivity();
		listener.searchResult(null, null);
		
	}

	@Override
	protected void onError(String tag, HTTPServiceProxy proxy, Object error) {
		((SearchRequestListener) getActivity()).searchError(error);
	}

	/**
	 * The exception itself is forwarded, unlike SearchRequestFragment, which passes null for
	 * system errors.
	 */
	@Override
	protected void onSystemError(String tag, HTTPServiceProxy proxy,
			Exception e) {
		((SearchRequestListener) getActivity()).searchError(e);		
	}
}
