package com.caldato.baseapp.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

/**
 * Replacement class for the AsyncTask. The request is cancelled when the fragment
 * is paused and started again when it resumes.
 */
public abstract class RequestFragment extends Fragment implements HTTPServiceProxyListener {

	private static final String LOG_TAG = RequestFragment.class.getSimpleName();
	
	public static final String ARG_DIALOG_TITLE = "ARG_DIALOG_TITLE";
	public static final String ARG_NO_DIALOG = "ARG_NO_DIALOG"; 	// A boolean check if you do not want a progress dialog to show
	
	private static final String ARG_CUSTOM_TAG = "ARG_CUSTOM_TAG";		// The tag you want this fragment added with
	
	private static final String REQUEST_DEFAULT_FRAGMENT_TAG = "REQUEST_DEFAULT_FRAGMENT_TAG"; 
	
	/**
	 * Built once in onCreate and reused on every resume.
	 */
	private BaseHTTPRequest request;
	private String fragmentTag;
	private ProgressDialog dialog;
		
	/**
	 * This is used to start a new request under the default tag
	 */
	public static void doRequest(FragmentManager fragmentManager, RequestFragment requestFragment) {
		doRequest(REQUEST_DEFAULT_FRAGMENT_TAG, fragmentManager, requestFragment);
	}
	/**
	 * This is used to start a new request by adding the fragment with the given tag
	 */
	public static void doRequest(String customTag, FragmentManager fragmentManager, RequestFragment requestFragment) {

		// Arguments must exist so the tag can be stored, and onCreate reads them unconditionally.
		if (requestFragment.getArguments() == null) {
			requestFragment.setArguments(new Bundle());
		}
		
		// commitAllowingStateLoss lets the add go through after the activity saved its state. Any
		// other failure is only logged, and then no request starts.
		try {
			requestFragment.getArguments().putString(ARG_CUSTOM_TAG, customTag);
			fragmentManager.beginTransaction()
				.add(requestFragment, customTag)
				.commitAllowingStateLoss();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to make request", e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Not retained: after a configuration change the fragment is made again from its
		// arguments, so its request and dialog are built for the new activity.
		setRetainInstance(false);
		
		request = getRequest(getArguments());
		// The tag the fragment was added with, which closeFragment uses to find and remove it.
		fragmentTag = getArguments().getString(ARG_CUSTOM_TAG);
		
		// The flag defaults to false, so a progress dialog is shown unless it was set.
		if (!getArguments().getBoolean(ARG_NO_DIALOG, false)) {
			dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(false);
			dialog.setTitle(getArguments().getString(ARG_DIALOG_TITLE));
		}
	}
	
	private void cancelDialog() {
		if (dialog != null) dialog.cancel();
	}
	
	private void showDialog() {
		if (dialog != null) dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume. Together with the cancel in onPause, a request cut short by a
		// pause is executed again.
		request.setTaskListener(this);
		request.execute(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is detached before cancelling, so nothing is reported to this fragment for
		// a request it gave up. The dialog closes with it; the execute in onResume shows it again.
		request.detachTaskListener();
		request.cancel();
		cancelDialog();
	}

	public void stopRequest() {
		request.detachTaskListener();
		request.cancel();
		closeFragment();
	}

	protected void closeFragment() {
		
		// Uses plain commit, so calling this after the activity saved its state throws.
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(fragmentTag);

		if (fragment != null) {
			trans.remove(fragment);
		}
		trans.commit();
		
		cancelDialog();
	}

	@Override
	public void onStartService(HTTPServiceProxy proxy, boolean isCacheResponse) {
		showDialog();
	}
	
	@Override
	public void onInProgress(HTTPServiceProxy proxy) {
		showDialog();
	}
	
	/**
	 * Called before your custom functions, just to clean up
	 */
	@Override
	public final void onSystemError(HTTPServiceProxy proxy, Exception e) {
		// Clean-up always runs before the subclass callback, so subclasses never need to remove
		// the fragment or close the dialog themselves.
		closeFragment();
		onSystemError(fragmentTag, proxy, e);
	}
	
	/**
	 * Called before your custom functions, just to clean up
	 */
	@Override
	public final void onResponse(HTTPServiceProxy proxy, Object result) {
		closeFragment();
		onServiceResponse(fragmentTag, proxy, result);
	};
	
	/**
	 * Called before your custom functions, just to clean up
	 */
	@Override
	public final void onError(HTTPServiceProxy proxy, Object error) {
		closeFragment();
		onError(fragmentTag, proxy, error);
	}
	
	/*
	 * You must override these methods to achieve our functionality		 	 
	 */
	abstract protected BaseHTTPRequest getRequest(Bundle arguments);	
	abstract protected void onServiceResponse(String tag, HTTPServiceProxy proxy, Object result);
	abstract protected void onError(String tag, HTTPServiceProxy proxy, Object error);	
	abstract protected void onSystemError(String tag, HTTPServiceProxy proxy, Exception e);		

}
