package com.caldato.baseapp.fragments;

import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.SearchModel;

/**
 * Implemented by the activities that host a SearchRequestFragment or FreshlyPickedRequestFragment.
 */
public interface SearchRequestListener {

    void searchResult(SearchModel search, PageModel page);

    void searchError(Object error);
}
