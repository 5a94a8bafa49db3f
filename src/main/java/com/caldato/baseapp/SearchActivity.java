/*
 * Starts a search from the text in the intent, either reusing a stored search or asking the server
 * for page 1, then opens RecipesActivity. The current filters are combined with the text: a stored
 * search that has a first page is reused after a 500 ms timer when no user is logged in, and
 * otherwise a SearchRequestFragment sends the request. Its outcome arrives in searchResult or
 * searchError; when no page came back, an AutoCompleteRequest looks for a different query, and
 * onResponse, onError or onSystemError opens ErrorActivity. Back and cancel stop both the request
 * and the timer.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import com.caldato.baseapp.custom.SearchBar;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.fragments.RequestFragment;
import com.caldato.baseapp.fragments.SearchRequestFragment;
import com.caldato.baseapp.fragments.SearchRequestListener;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.AutoCompleteRequest;
import com.caldato.baseapp.refine.CaloriesRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefineItem;
import com.caldato.baseapp.refine.IngredientsRefineItem;
import com.caldato.baseapp.refine.RefineItem;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TablePages;
import com.caldato.baseapp.sqlite.TableSearches;
import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.SearchModel;
import com.caldato.baseapp.utils.DisplayUtil;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a search (or reuses a cached one) and then opens the recipes screen, or the error screen
 * with a suggested search when nothing was found.
 */

public class SearchActivity extends BaseFragmentActivity implements SearchRequestListener, HTTPServiceProxyListener, SearchBar.SearchBarListener {

    /**
     * Extra holding the search text; without it, onCreate starts no search and only shows the bar.
     */
    public static final String ARG_SEARCH = "ARG_SEARCH";
    /**
     * When true, a search that returns no page still opens the recipes screen instead of asking
     * for a suggestion.
     */
    public static final String ARG_IS_MY_RECIPES_SEARCH = "ARG_IS_MY_RECIPES_SEARCH";

    private static final String ARG_CURRENT_SEARCH_STRING = "ARG_CURRENT_SEARCH_STRING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        String searchString = null;
        if (getIntent().hasExtra(ARG_SEARCH)) {
            searchString = getIntent().getStringExtra(ARG_SEARCH);
        }

        _sb = (SearchBar) findViewById(R.id.searchBar);
        _sb.setListener(this);
        if (DisplayUtil.isTabletDevice(this)) {
            _sb.setMode(SearchBar.SearchBarMode.BUTTON_MODE);
        }
        _sb.setText(searchString);

        // A re-created screen runs no search again: its restored request fragment, or the timer
        // of a cached search, goes on.
        if (searchString != null && savedInstanceState == null) {
            // The selected filters are part of the cache lookup and of the analytics event.
            List<RefineItem> refineItemsList = AppContext.getInstance().getAllSelectedFilters();
            SearchModel searchModel = checkDBCache(searchString, refineItemsList);
            // Logged-in users always get a network request, even when a cached search exists.
            if (searchModel != null && !AppContext.getInstance().isUserLoggedIn()) {
                final SearchModel fSearchModel = searchModel;
                // The java.util.Timer runs this task on its own background thread after 500 ms,
                // unless back or cancel cancels it first.
                _timer = new Timer();
                _timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // startActivity is called from the timer's thread, not the main thread.
                        Intent intent = new Intent(SearchActivity.this, RecipesActivity.class);
                        // CLEAR_TOP removes the activities above an existing RecipesActivity in
                        // the task, this one included, instead of stacking another recipes screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(RecipesActivity.ARG_SEARCH_MODEL_ID, fSearchModel.getId());
                        startActivity(intent);
                    }
                }, 500);
            } else {
                // Requests page 1 with -1 as the search id and the user's current token.
                RequestFragment.doRequest(TAG_SEARCH_REQUEST, getSupportFragmentManager(),
                        SearchRequestFragment.newInstance(1, -1, searchString, AppContext.getInstance().getToken()));
            }
            // Both branches store the search text and persist the filters before tracking.
            AppContext.getInstance().setSearchString(searchString);
            AppContext.getInstance().pushFiltersToPreferences();

            trackSearch(searchString, refineItemsList);
        }

        // The saved bar text only replaces what is displayed.
        if(savedInstanceState != null) {
            _sb.setText(savedInstanceState.getString(ARG_CURRENT_SEARCH_STRING));
        }
    }

    private boolean isMyRecipesRequest() {
        return getIntent() != null && getIntent().getBooleanExtra(ARG_IS_MY_RECIPES_SEARCH, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_CURRENT_SEARCH_STRING, _sb.getText());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.getInstance().registerFilterListener(_sb);
        _sb.update(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContext.getInstance().unregisterFilterListener(_sb);
    }

    SearchBar _sb;
    private Timer _timer;

    private static final String TAG_SEARCH_REQUEST = "TAG_SEARCH_REQUEST";

    /**
     * Deletes every stored search whose text equals the my-recipes query inside a transaction; an
     * exception is printed and swallowed, and any transaction still open is ended.
     */
    private void removeMyRecipesSearch() {
        try {
            DBUtil.beginTransaction();
            DBUtil.executeDBRequest(new TableSearches.RemoveSearchesByText(getResources().getString(
                    R.string.search_my_recipes_query)));
            DBUtil.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (DBUtil.inTransaction()) {
                DBUtil.endTransaction();
            }
        }
    }

    /**
     * A cache hit needs a stored search with the same text and filters and a stored page 1 for it;
     * otherwise the result is null. The new model, stamped with the current time, serves only as
     * the lookup key.
     */
    private SearchModel checkDBCache(String searchString, List<RefineItem> refineItemsList) {
        // Runs first, so a my-recipes search is never served from the cache.
        removeMyRecipesSearch();
        SearchModel searchModel = new SearchModel(System.currentTimeMillis(), searchString, refineItemsList);
        SearchModel oldSearchModel = DBUtil.executeDBRequest(new TableSearches.GetSearchesByTextAndRefines(searchModel));
        if (oldSearchModel == null) {
            return null;
        }
        PageModel pageModel = DBUtil.executeDBRequest(new TablePages.GetPageBySearchAndPageNumber(oldSearchModel, 1));
        if (pageModel == null) {
            return null;
        }
        return oldSearchModel;
    }

    private void trackSearch(String searchString, List<RefineItem> refineItems) {
        String calories = "";
        String ingredients = "";
        StringBuilder sbDiet = new StringBuilder();
        StringBuilder sbHealth = new StringBuilder();
        // Diet and allergy values are joined with commas, while calories and ingredients keep the
        // last value of their type.
        for (RefineItem item : refineItems) {
            if (item instanceof CheckBoxRefineItem) {
                switch (((CheckBoxRefineItem)item).getUIGroup()) {
                    case DIET:
                        sbDiet.append(item.getValue()).append(",");
                        break;
                    case ALLERGIES:
                        sbHealth.append(item.getValue()).append(",");
                        break;
                    default:
                        // Any other checkbox group throws IllegalArgumentException, which onCreate
                        // does not catch.
                        throw new IllegalArgumentException("filter isn't supported");
                }
            } else if (item instanceof CaloriesRefineItem) {
                calories = item.getValue();
            } else if (item instanceof IngredientsRefineItem) {
                ingredients = item.getValue();
            }
        }
        // Drops the trailing comma, so "a,b," becomes "a,b"; an empty builder is left empty.
        if (sbDiet.length() > 0) {
            sbDiet.deleteCharAt(sbDiet.length() - 1);
        }
        if (sbHealth.length() > 0) {
            sbHealth.deleteCharAt(sbHealth.length() - 1);
        }
        // Example label: "pasta diet_filter=a,b calories_filter= ingredients_filter=
        // allergies_filter=" when only two diet filters are set.
        GoogleAnalyticsHelper.sendEvent("AndroidApp", "search", searchString + " diet_filter=" + sbDiet + " calories_filter=" + calories + " ingredients_filter=" + ingredients + " allergies_filter=" + sbHealth, 0);
    }

    @Override
    public void onBackPressed() {
        // Stop any pending search request or cached-search timer before leaving the screen.
        SearchRequestFragment searchRequestFragment = (SearchRequestFragment) getFragment(TAG_SEARCH_REQUEST);
        if (searchRequestFragment != null) {
            searchRequestFragment.stopRequest();
        }
        if (_timer != null) {
            _timer.cancel();
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Does the same cleanup as back, then finishes with a canceled result.
     */
    public void onCancelClicked(View v) {
        SearchRequestFragment searchRequestFragment = (SearchRequestFragment) getFragment(TAG_SEARCH_REQUEST);
        if (searchRequestFragment != null) {
            searchRequestFragment.stopRequest();
        }
        if (_timer != null) {
            _timer.cancel();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void searchResult(SearchModel searchModel, PageModel pageModel) {
        // A null search does nothing and the screen stays. A missing page triggers a suggestion
        // lookup, except for a my-recipes search, which opens the recipes screen anyway.
        if (searchModel == null || pageModel == null) {
            if (searchModel == null) {
                return;
            }
            if (!isMyRecipesRequest()) {
                // nothing found: ask for a suggestion before showing the error screen
                AutoCompleteRequest request = new AutoCompleteRequest(_sb.getText());
                request.setTaskListener(this);
                request.execute(this);
                return;
            }
        }

        startRecipesActivity(searchModel);
    }

    @Override
    public void onInProgress(HTTPServiceProxy proxy) {

    }

    @Override
    public void onStartService(HTTPServiceProxy proxy, boolean startService) {

    }

    @Override
    public void searchError(Object error) {
        NoConnectionDialog dialog = new NoConnectionDialog();
        // Dismissing the dialog closes this screen.
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "noConnectionDialog");
    }

    @Override
    public void onResponse(HTTPServiceProxy proxy, Object response) {
        // Picks the first suggestion whose text differs from the bar's text, or null when there is
        // none; a response that is not an ArrayList opens nothing.
        String resumeWithSearch = null;
        if (response instanceof ArrayList<?>) {
            ArrayList<SearchModel> list = (ArrayList<SearchModel>) response;
            for (SearchModel sm : list) {
                if (!sm.getSearch().equals(_sb.getText())) {
                    resumeWithSearch = sm.getSearch();
                    break;
                }
            }
            showErrorActivityWIthSuggestion(resumeWithSearch);
        }
    }

    @Override
    public void onError(HTTPServiceProxy proxy, Object error) {
        // A failed suggestion lookup still opens the error screen, with no suggestion.
        showErrorActivityWIthSuggestion(null);
    }

    @Override
    public void onSystemError(HTTPServiceProxy proxy, Exception e) {
        showErrorActivityWIthSuggestion(null);
    }

    private void showErrorActivityWIthSuggestion(String resumeWithSearch) {
        Intent intent = new Intent(this, ErrorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Null when no suggestion was found.
        intent.putExtra("ARG_RESUME_WITH_SUGGESTION", resumeWithSearch);
        startActivity(intent);
    }

    private void startRecipesActivity(SearchModel searchModel) {
        Intent intent = new Intent(this, RecipesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(RecipesActivity.ARG_SEARCH_MODEL_ID, searchModel.getId());
        startActivity(intent);
    }

    @Override
    public void onSearchStarted() {
        // A new query from the bar starts another SearchActivity on top of this one.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra(SearchActivity.ARG_SEARCH, _sb.getText());
        startActivity(intent);
    }

    @Override
    public void onSearchEditStarted() {
    }

    @Override
    public void onSearchEditCanceled() {
    }
}
