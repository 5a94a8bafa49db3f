/*
 * Shows the no-results screen: onCreate wires the search bar and the ErrorView, which gets whether
 * filters are selected and the optional suggestion from the launching intent. While the screen is
 * in front (onResume to onPause), the search bar is registered for filter changes. A tapped
 * suggestion and a started search both open SearchActivity with the text.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.os.Bundle;

import com.caldato.baseapp.custom.ErrorView;
import com.caldato.baseapp.custom.SearchBar;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.DisplayUtil;

/**
 * The no-results screen: the search bar and an ErrorView with the suggested search, which may be
 * null. Tapping a suggestion searches for it.
 */
public class ErrorActivity extends BaseFragmentActivity implements SearchBar.SearchBarListener, ErrorView.ErrorViewListener {
    /**
     * Key of the intent extra holding the suggested search; a missing extra reaches the ErrorView
     * as null.
     */
    public static final String ARG_RESUME_WITH_SUGGESTION = "ARG_RESUME_WITH_SUGGESTION";

    private SearchBar _sb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        _sb = (SearchBar) findViewById(R.id.searchBar);
        _sb.setListener(this);
        // On tablets the bar works as a button rather than an edit field.
        if (DisplayUtil.isTabletDevice(this)) {
            _sb.setMode(SearchBar.SearchBarMode.BUTTON_MODE);
        }

        ErrorView errorView = (ErrorView) findViewById(R.id.errorView);
        errorView.setErrorViewListener(this);
        errorView.loadErrorMessage(AppContext.getInstance().hasSelectedFilters(),
                getIntent().getStringExtra(ARG_RESUME_WITH_SUGGESTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.getInstance().registerFilterListener(_sb);
        // The bar is refreshed on each resume, since filters may have changed while it was
        // unregistered.
        _sb.update(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.hideKeyboard(this);
        AppContext.getInstance().unregisterFilterListener(_sb);
    }

    @Override
    public void onSuggestionClicked(String suggestion) {
        search(suggestion);
    }

    @Override
    public void onSearchStarted() {
        search(_sb.getText());
    }

    /**
     * Every search from this screen goes through here and puts the text under
     * SearchActivity.ARG_SEARCH.
     */
    private void search(String text) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra(SearchActivity.ARG_SEARCH, text);
        startActivity(intent);
    }

    @Override
    public void onSearchEditStarted() {
    }

    @Override
    public void onSearchEditCanceled() {
    }
}
