package com.caldato.baseapp.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;
import com.caldato.baseapp.http.impl.SearchRequest;
import com.caldato.baseapp.http.impl.SearchSharedRequest;
import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.SearchModel;

public class SearchRequestFragment extends RequestFragment {

	public static final String SEARCH_PREFIX_SHARED = "edamam-search://";	// Prefix of a search string with a shared list ID
	
	private static final String ARG_PAGE = "ARG_PAGE";
	private static final String ARG_TOKEN = "ARG_TOKEN";
	private static final String ARG_SEARCH_ID = "ARG_SEARCH_ID";
	private static final String ARG_SEARCH = "ARG_SEARCH";
	
	/**
	 * @param page - of the result list that is required
	 * @param searchId - the Id of the Search List this page belongs to
	 * @param search - base64 encoded json
	 * @param token - user token if a login has been performed, if not null
	 */
	public static RequestFragment newInstance(long page, long searchId, String search, String token) {	
		
		// Runs without a progress dialog. The listener's searchResult or searchError is the only
		// sign of completion.
		RequestFragment f = new SearchRequestFragment();
		
		Bundle arguments = new Bundle();
        arguments.putLong(ARG_PAGE, page);
        
        // Skipped when null. getString then returns null, so the request gets a null token either
        // way.
        if (token != null) arguments.putString(ARG_TOKEN, token);        
        arguments.putLong(ARG_SEARCH_ID, searchId);
        arguments.putString(ARG_SEARCH, search);
        arguments.putBoolean(RequestFragment.ARG_NO_DIALOG, true);	// Don't use the Progress dialog
        
        f.setArguments(arguments);
		
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof SearchRequestListener)) throw new RuntimeException("Wrong interface type");
	}

	@Override
	protected BaseHTTPRequest getRequest(Bundle arguments) {
	
		String searchString = arguments.getString(ARG_SEARCH);
		// A string with the shared prefix is passed whole, prefix included, to
		// SearchSharedRequest. Null or any other string goes to SearchRequest.
		if (searchString != null && searchString.startsWith(SEARCH_PREFIX_SHARED)) {
			
			// Build a share request
			return new SearchSharedRequest(
					arguments.getLong(ARG_PAGE),
					arguments.getLong(ARG_SEARCH_ID),					
					searchString,
					arguments.getString(ARG_TOKEN));
		} else {		
			
			// Build a normal request
			return new SearchRequest(
					arguments.getLong(ARG_PAGE),
					arguments.getLong(ARG_SEARCH_ID),					
					searchString,
					arguments.getString(ARG_TOKEN));
		}
	}
	
	@Override
	public void onServiceResponse(String tag, HTTPServiceProxy proxy,
			Object result) {
		
		if (result != null) { 
			// The result must be a two-element array with a SearchModel at index 0 and a PageModel
			// at index 1. Any other shape throws here.
			Object resultsArray[] = (Object[]) result;
			
			// Update the listener
			SearchModel resultSearchModel = (SearchModel) resultsArray[0];
			PageModel resultPageModel = (PageModel) resultsArray[1];
			((SearchRequestListener) getActivity()).searchResult(resultSearchModel, resultPageModel);
		} else {
			((SearchRequestListener) getActivity()).searchError(null);
		}
	}

	@Override
	protected void onError(String tag, HTTPServiceProxy proxy, Object error) {
		((SearchRequestListener) getActivity()).searchError(error);
	}

	@Override
	protected void onSystemError(String tag, HTTPServiceProxy proxy,
			Exception e) {
		((SearchRequestListener) getActivity()).searchError(null);		
		
	}
}
