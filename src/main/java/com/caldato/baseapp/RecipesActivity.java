/*
 * Displays the recipes of one stored search in a grid and fetches further pages from the server
 * when the grid's adapter asks for more. The search id comes from the intent, or else from saved
 * state, and the matching SearchModel is read once in onCreate. Every onStart loads a recipes
 * cursor on a background task, and onStop detaches and closes it, so the grid is backed by a
 * cursor only between start and stop. onLoadMore sends a page request through a request fragment,
 * and searchResult reloads the whole cursor so it includes the new rows; _requestSent keeps page
 * requests from overlapping.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.caldato.baseapp.adapters.RecipesGridAdapter;
import com.caldato.baseapp.custom.LoadMoreListener;
import com.caldato.baseapp.custom.SearchBar;
import com.caldato.baseapp.fragments.RequestFragment;
import com.caldato.baseapp.fragments.SearchRequestFragment;
import com.caldato.baseapp.fragments.SearchRequestListener;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TablePages;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.sqlite.TableSearches;
import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.sqlite.model.SearchModel;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.DisplayUtil;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;

/**
 * Shows the search bar and a grid with the recipes of a stored search; more pages are requested
 * when the grid asks to load more.
 */
public class RecipesActivity extends BaseFragmentActivity implements SearchBar.SearchBarListener, LoadMoreListener,
        SearchRequestListener, AppContext.ProfileListener {


    /**
     * Key for the SearchModel row id, read from the intent or from saved state; when neither holds
     * it, the id lookup in onCreate runs with -1.
     */
    public static final String ARG_SEARCH_MODEL_ID = "ARG_SEARCH_MODEL_ID";
    private static final String ARG_CURRENT_SEARCH_STRING = "ARG_CURRENT_SEARCH_STRING";
    private static final String ARG_START_IN_EDIT_MODE = "ARG_START_IN_EDIT_MODE";
    private static final String ARG_GRID_VIEW_SCROLL_POSITION = "ARG_GRID_VIEW_SCROLL_POSITION";
    /**
     * Stays -1 until an id is found; if the lookup finds no search, _searchModel is null, no
     * cursor is ever loaded and the loader stays visible.
     */
    private long _searchModelID = -1;
    private RecipesGridAdapter mRecipesGridAdapter;
    private GridView _recipesGridView;
    /**
     * Owned by this activity: onPostExecute closes the previous cursor before replacing it, and
     * both onStop and onDestroy close it; it is null until the first load finishes.
     */
    private Cursor _recipesCursor;
    private SearchBar _sb;
    private SearchModel _searchModel;
    private boolean _startInEditMode;
    /**
     * First visible grid position to restore once a cursor arrives; it is captured in onStop, in
     * saved state, and before the reload that follows a new page.
     */
    private int _scrollPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipes);

        // The intent extra takes precedence over the saved value.
        if (getIntent().hasExtra(ARG_SEARCH_MODEL_ID)) {
            _searchModelID = getIntent().getLongExtra(ARG_SEARCH_MODEL_ID, -1);
        }else if (savedInstanceState != null && savedInstanceState.containsKey(ARG_SEARCH_MODEL_ID)) {
            _searchModelID = savedInstanceState.getLong(ARG_SEARCH_MODEL_ID);
        }

        // Synchronous database read on the main thread; later code treats a null result as a valid
        // case.
        _searchModel = DBUtil.executeDBRequest(new TableSearches.GetSearchByID(_searchModelID));
        _sb = (SearchBar) findViewById(R.id.searchBar);
        _sb.setListener(this);
        if (DisplayUtil.isTabletDevice(this)) {
            _sb.setMode(SearchBar.SearchBarMode.BUTTON_MODE);
        }
        if (_searchModel != null) {
            _sb.setText(_searchModel.getSearch());
        }

        // _recipesCursor is still null here, so the grid starts empty; rows appear only after
        // loadCursor swaps a cursor into the adapter.
        mRecipesGridAdapter = new RecipesGridAdapter(this, _recipesCursor);
        mRecipesGridAdapter.setListener(this);
        _recipesGridView = (GridView) findViewById(R.id.res_gridView);
        _recipesGridView.setAdapter(mRecipesGridAdapter);
        _recipesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the adapter's count are ignored, so only cells backed by a
                // cursor row open a recipe.
                if (position < parent.getAdapter().getCount()) {
                    selectRecipeAtPosition(position);
                }

            }
        });

        View addRecipeItem = findViewById(R.id.addRecipeItem);
        addRecipeItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecipesActivity.this, SearchActivity.class);
                intent.putExtra(SearchActivity.ARG_SEARCH, getResources().getString(R.string.freshly_picked));
                startActivity(intent);
            }
        });

        TextView addRecipeTextView = (TextView) addRecipeItem.findViewById(R.id.tvAddRecipe);
        // Only the first occurrence of the suggestions string turns green; e.g. for the label "See
        // our suggestions", indexStart is 8 and indexEnd 19. The label must contain that string,
        // or indexStart is -1 and setSpan throws.
        int indexStart = addRecipeTextView.getText().toString()
                .indexOf(getResources().getString(R.string.suggestions));
        int indexEnd = indexStart + getResources().getString(R.string.suggestions)
                .length();
        SpannableString spannable = new SpannableString(addRecipeTextView.getText());
        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.green)),
                indexStart,
                indexEnd,
                0
        );
        addRecipeTextView.setText(spannable);

        mLoadMoreIndicator = findViewById(R.id.grid_loader);

        // Restored text replaces the search text set from the model above; edit mode is applied in
        // onResume and the scroll position after the cursor loads.
        if (savedInstanceState != null) {
            _sb.setText(savedInstanceState.getString(ARG_CURRENT_SEARCH_STRING));
            _startInEditMode = savedInstanceState.getBoolean(ARG_START_IN_EDIT_MODE);
            _scrollPosition = savedInstanceState.getInt(ARG_GRID_VIEW_SCROLL_POSITION);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(ARG_SEARCH_MODEL_ID, _searchModelID);
        outState.putBoolean(ARG_START_IN_EDIT_MODE, _sb.isEditing());
        outState.putString(ARG_CURRENT_SEARCH_STRING, _sb.getText());
        outState.putInt(ARG_GRID_VIEW_SCROLL_POSITION, _recipesGridView.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRecipesGridAdapter.notifyDataSetChanged();
        AppContext.getInstance().registerFilterListener(_sb);
        _sb.update(true);
        // Edit mode is reopened once and then cleared, so a later resume reopens it only if
        // onPause recorded editing again.
        if (_startInEditMode) {
            _sb.startEdit();
            _startInEditMode = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.hideKeyboard(this);
        AppContext.getInstance().unregisterFilterListener(_sb);
        // Recorded so the next onResume can reopen editing.
        _startInEditMode = _sb.isEditing();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.getInstance().registerProfileListener(this);
        // The loader stays visible and the add item hidden until a cursor arrives and
        // onPostExecute decides.
        findViewById(R.id.loader).setVisibility(View.VISIBLE);
        findViewById(R.id.addRecipeItem).setVisibility(View.GONE);
        loadCursor();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppContext.getInstance().unregisterProfileListener(this);
        // Taken before the cursor is detached, while the grid still shows rows.
        _scrollPosition = _recipesGridView.getFirstVisiblePosition();
        // The adapter drops the cursor before it is closed, so the grid does not read from a
        // closed cursor.
        mRecipesGridAdapter.swapCursor(null);
        if (_recipesCursor != null && !_recipesCursor.isClosed()) {
            _recipesCursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cursor that loadCursor delivered after onStop is closed here.
        if (_recipesCursor != null && !_recipesCursor.isClosed()) {
            _recipesCursor.close();
        }
    }

    private void selectRecipeAtPosition(int position) {
        Intent intent = new Intent(RecipesActivity.this, RecipesSliderActivity.class);
        intent.putExtra("ARG_RECIPE_MODEL_ID", getRecipeForPosition(position).getId());
        intent.putExtra("ARG_SEARCH_MODEL_ID", _searchModelID);
        startActivity(intent);
        GoogleAnalyticsHelper.sendEvent("AndroidApp", "recipe_screen", "recipe_clicked", 0);
    }

    /**
     * Moves the shared cursor to the position and maps that row, leaving the cursor there; returns
     * null when no open cursor exists.
     */
    private RecipeModel getRecipeForPosition(int position) {
        if (_recipesCursor != null && !_recipesCursor.isClosed()) {
            if (_recipesCursor.getPosition() != position) {
                _recipesCursor.moveToPosition(position);
            }
            return RecipeModel.generateMapObject(_recipesCursor);
        }
        return null;
    }

    /**
     * Each call starts a new task: the query runs on a background thread and onPostExecute applies
     * the result on the main thread.
     */
    private void loadCursor() {
        AsyncTask<Void, Void, Cursor> asyncTask = new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... params) {
                if (_searchModel != null) {
                    return DBUtil.executeDBRequest(new TableRecipes.GetRecipesCursorBySearch(_searchModel));
                }
                return null;
            }

            protected void onPostExecute(Cursor result) {
                // A null result keeps the current cursor and leaves the loader visible.
                if (result != null) {
                    if (_recipesCursor != null && !_recipesCursor.isClosed()) {
                        _recipesCursor.close();
                    }
                    _recipesCursor = result;

                    findViewById(R.id.loader).setVisibility(View.GONE);
                    // The add-recipe prompt appears only when the search is the my-recipes query
                    // and it reports zero elements.
                    if (_searchModel != null
                            && _searchModel.getElementsCount() == 0
                            && _searchModel.getSearch() != null
                            && _searchModel.getSearch().equals(getResources().getString(
                            R.string.search_my_recipes_query))) {

                        findViewById(R.id.addRecipeItem).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.addRecipeItem).setVisibility(View.GONE);
                    }
                    mRecipesGridAdapter.swapCursor(_recipesCursor);
                    // Example: a search with 40 elements and 20 loaded rows can load more; once
                    // all 40 rows are loaded, load-more stops.
                    mRecipesGridAdapter.setCanLoadMore(_searchModel != null
                            && _searchModel.getElementsCount() > _recipesCursor.getCount());

                    _recipesGridView.setSelection(_scrollPosition);
                }

                // Cleared on every completion, including a null result, so the next load-more can
                // send a request.
                _requestSent = false;
            }
        };
        asyncTask.execute();
    }

    private static final String TAG_SEARCH_REQUEST = "TAG_SEARCH_REQUEST";
    /**
     * Declared volatile, so every thread reads the latest value of the flag.
     */
    private volatile boolean _requestSent = false;
    private View mLoadMoreIndicator;

    @Override
    public void onLoadMore(RecipeModel lastRecipeInList) {
        // _requestSent allows only one page request at a time. It is cleared after the next reload,
        // when no page came back, or in searchError.
        if (!_requestSent && lastRecipeInList != null && _searchModel != null) {
            _requestSent = true;
            mLoadMoreIndicator.setVisibility(View.VISIBLE);
            // The next page is derived from the page record of the last loaded recipe; when none
            // is found it counts as page 1, so page 2 is requested.
            PageModel pageModel = DBUtil.executeDBRequest(new TablePages.GetPageByID(lastRecipeInList.getPageID()));
            // Example: a last recipe from page 3 requests page 4.
            long page = pageModel == null ? 1 : pageModel.getPage();
            // The request is tagged TAG_SEARCH_REQUEST and its outcome arrives in searchResult or
            // searchError.
            RequestFragment.doRequest(TAG_SEARCH_REQUEST, getSupportFragmentManager(), SearchRequestFragment
                    .newInstance(page + 1, _searchModelID, _searchModel.getSearch(), AppContext.getInstance()
                            .getToken()));
        }
    }


    @Override
    public void searchResult(SearchModel searchModel, PageModel pageModel) {
        mLoadMoreIndicator.setVisibility(View.GONE);
        if (searchModel != null && pageModel != null) {
            // The reload brings in the new page's rows, and the grid returns to the current scroll
            // position.
            _scrollPosition = _recipesGridView.getFirstVisiblePosition();
            loadCursor();
        } else {
            _requestSent = false;
        }
    }

    @Override
    public void searchError(Object error) {
        mLoadMoreIndicator.setVisibility(View.GONE);
        _requestSent = false;
    }

    @Override
    public void onSearchStarted() {
        // A new query from the bar opens a fresh SearchActivity with the bar's text.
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

    @Override
    public void onUserLoginStatusChanged() {
        mRecipesGridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUserProfileInfoChanged() {
    }

}
