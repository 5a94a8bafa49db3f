/*
 * Implements the app's search bar, which combines a text box, autocomplete suggestions, search
 * history, a filter-picker dialog and a button that clears the filters. While the user is editing,
 * typing sends an autocomplete request, and an empty box shows saved history from the local
 * database. Filter state lives in the shared AppContext singleton, which this bar reads to label
 * its buttons and writes when a past search is restored. startSearch is the single exit point: it
 * tells the SearchBarListener and leaves editing mode, but only when there is text or a filter.
 * The view assumes it is hosted by a BaseFragmentActivity, because it casts getContext() to that
 * type to reach the fragment manager.
 */
package com.caldato.baseapp.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.BaseFragmentActivity;
import com.caldato.baseapp.R;
import com.caldato.baseapp.adapters.SuggestAdapter;
import com.caldato.baseapp.dialogs.RefineDialog;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.AutoCompleteRequest;
import com.caldato.baseapp.refine.CaloriesRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefineItem;
import com.caldato.baseapp.refine.IngredientsRefineItem;
import com.caldato.baseapp.refine.RefineItem;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TableSearches;
import com.caldato.baseapp.sqlite.model.SearchModel;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Also listens for filter changes, edit-box accept, cancel and start events, and autocomplete HTTP
 * callbacks, so one object reacts to all of them.
 */
public class SearchBar extends LinearLayout implements AppContext.FiltersListener, CancelableEditText.CancelableEditTextListener, HTTPServiceProxyListener {

    /**
     * Fragment tag used to find an already shown refine dialog, so that a second copy is never
     * added.
     */
    private static final String TAG_REFINE_DIALOG = "refineDialog";

    /**
     * Its bottom edge gives the bar's visible height in getActualHeight.
     */
    private LinearLayout _refineLayout;

    private CancelableEditText _searchBox;

    private Button _showFilters;

    private Button _clearFilters;

    private ImageButton _searchButton;

    private RefineDialog _refinePickerDialog;

    /**
     * Shared by the drop-down for both history rows and autocomplete rows, and switched between
     * the two by setAndNotify.
     */
    SuggestAdapter _suggestAdapter;

    private SearchBarListener _listener;

    private SearchBarMode _mode = SearchBarMode.DEFAULT;

    /**
     * Autocomplete and history are triggered only while this is true, so setting text in code
     * after setEditing(false) sends no request.
     */
    private boolean _isEditing = false;

    /**
     * Holds the one autocomplete request in flight, if any, and is replaced on every text change.
     */
    private AutoCompleteRequest _autoCompleteRequest;

    /**
     * BUTTON_MODE shows a separate search button on a plain panel, while DEFAULT hides that button
     * and uses the nav-bar background.
     */
    public enum SearchBarMode {
        DEFAULT,
        BUTTON_MODE
    }

    public SearchBar(Context context) {
        super(context);

        init(context);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public void setListener(final SearchBarListener listener) {
        _listener = listener;
    }

    /**
     * With reload, filters are first reloaded from preferences, and the saved search string is
     * copied into the box only when it is non-empty, so an empty saved value never wipes typed
     * text. The filter buttons are refreshed in both cases.
     */
    public void update(boolean reload) {
        if (reload) {
            AppContext.getInstance().loadFiltersFromPreferences();
            if (!TextUtils.isEmpty(AppContext.getInstance().getSearchString())) {
                _searchBox.setText(AppContext.getInstance().getSearchString());
            }
        }
        refreshFiltersState();
    }

    public void setMode(SearchBarMode mode) {
        _mode = mode;
        refreshSearchBarLook();
    }

    private void init(Context context) {
        // Inflated with no parent, and then added with explicit params so that it fills this bar.
        RelativeLayout mainView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.search_bar, null);
        // With weight 1, the inflated layout fills this bar.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        addView(mainView, layoutParams);

        _refineLayout = (LinearLayout) findViewById(R.id.refine_layout);

        _suggestAdapter = new SuggestAdapter(context);
        _suggestAdapter.setOnSuggestSelectedListener(new SuggestAdapter.onSuggestSelectedListener() {
            @Override
            public void onSuggestSelected(SearchModel suggest) {
                // A null selection stands for the adapter's clear-history row rather than a past
                // search.
                if(suggest != null) {
                    onSelectedSuggest(suggest);
                } else {
                    onClearHistory();
                }
            }
        });

        _searchBox = (CancelableEditText) findViewById(R.id.search_box);
        _searchBox.setListener(this);
        _searchBox.setAdapter(_suggestAdapter);
        _searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The listener is detached before the request is cancelled, so a late response
                // from an old query cannot overwrite suggestions for the new text.
                if(_autoCompleteRequest != null) {
                    _autoCompleteRequest.detachTaskListener();
                    _autoCompleteRequest.cancel();
                    _autoCompleteRequest = null;
                }
                if(isEditing()) {
                    // An empty box shows history instead of querying; for example, deleting the
                    // last character swaps suggestions back to saved searches.
                    if(charSequence.length() == 0) {
                        displayHistoryItems();
                    } else {
                        _autoCompleteRequest = new AutoCompleteRequest(charSequence.toString());
                        _autoCompleteRequest.setTaskListener(SearchBar.this);
                        _autoCompleteRequest.execute(getContext());
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        _searchButton = (ImageButton) findViewById(R.id.search_button);
        _searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        });

        _refinePickerDialog = new RefineDialog();
        _refinePickerDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The search runs only if the dialog was confirmed; in both cases the keyboard is
                // then put back to match the editing state.
                if (_refinePickerDialog.isOK()) {
                    startSearch();
                }

                if(isEditing()) {
                    AppUtils.showKeyboard(getContext());
                } else {
                    AppUtils.hideKeyboard(getContext());
                }
            }
        });

        _showFilters = (Button) findViewById(R.id.btn_refine_filters);
        _showFilters.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showRefinePickerDialogFromView(_showFilters);

                GoogleAnalyticsHelper.sendEvent("AndroidApp", "search_bar", "filter_clicked", 0L);
            }
        });

        _clearFilters = (Button) findViewById(R.id.btn_clear_filters);
        _clearFilters.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // After clearing, startSearch fires only if the box still has text, because with
                // no filters and no text it does nothing.
                AppContext.getInstance().clearAllFilters();
                startSearch();

                GoogleAnalyticsHelper.sendEvent("AndroidApp", "search_bar", "clearFilters_clicked", 0L);
            }
        });

        ImageButton clearButton = (ImageButton) findViewById(R.id.clear_btn);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                _searchBox.setText("");
            }
        });

        refreshFiltersState();
        refreshSearchBarLook();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Update dialog position
        if(changed) {
            FragmentManager fragmentManager = ((BaseFragmentActivity)getContext()).getSupportFragmentManager();
            if(fragmentManager.findFragmentByTag(TAG_REFINE_DIALOG) != null) {
                RefineDialog refineDialog = (RefineDialog)fragmentManager.findFragmentByTag(TAG_REFINE_DIALOG);
                refineDialog.updatePosition(getViewPosition(_showFilters));
            }
        }
    }

    private void showRefinePickerDialogFromView(View anchor) {

        FragmentManager fragmentManager = ((BaseFragmentActivity)getContext()).getSupportFragmentManager();

        Point position = getViewPosition(anchor);
        // A dialog already registered under the tag is only moved; the visibility check stops the
        // field's dialog from being shown twice.
        if(fragmentManager.findFragmentByTag(TAG_REFINE_DIALOG) != null) {
            RefineDialog refineDialog = (RefineDialog)fragmentManager.findFragmentByTag(TAG_REFINE_DIALOG);
            refineDialog.updatePosition(position);
        } else if(!_refinePickerDialog.isVisible()) {
            _refinePickerDialog.show(((BaseFragmentActivity)getContext()).getSupportFragmentManager(), TAG_REFINE_DIALOG, position);
        }

    }

    /**
     * x is always 0, and y is the view's top on screen minus the status bar height, so it is
     * measured from below the status bar. For example, a view at screen y 300 with a 75-pixel
     * status bar gives (0, 225), and a null view gives (0, 0).
     */
    private Point getViewPosition(View view) {
        if(view == null) {
            return new Point(0, 0);
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Casts the context to Activity, so this bar must be hosted by an activity.
        int statusBarHeight = AppUtils.getStatusBarHeight((Activity) getContext());
        return new Point(0, location[1] - statusBarHeight);
    }

    public int getActualHeight() {
        // getBottom is in the parent's coordinates, so this is the refine row's lower edge inside
        // this bar.
        return _refineLayout.getBottom();
    }

    public void startEdit() {
        setEditing(true);
    }

    private void refreshSearchBarLook() {
        if(_mode.equals(SearchBarMode.BUTTON_MODE)) {
            _searchBox.setBackgroundResource(R.drawable.search_input);
            _searchButton.setVisibility(VISIBLE);
            // Resource 0 removes the panel background in button mode.
            findViewById(R.id.search_panel).setBackgroundResource(0);
        } else {
            _searchBox.setBackgroundResource(R.drawable.search);
            _searchButton.setVisibility(GONE);
            findViewById(R.id.search_panel).setBackgroundResource(R.drawable.nav_bar);
        }
    }

    public void setText(String text) {
        ((TextView) findViewById(R.id.search_box)).setText(text);
    }

    public String getText() {
        return ((EditText) findViewById(R.id.search_box)).getText().toString();
    }

    @Override
    public void onFiltersChanged() {
        refreshFiltersState();
    }

    /**
     * Lists each selected filter's display name separated by ", ", then removes the final two
     * characters. For example, "Vegan, Low Fat, " becomes "Vegan, Low Fat". With no filters it
     * shows the default label without the check icon.
     */
    private void updateFiltersButton() {
        if(AppContext.getInstance().hasSelectedFilters()) {

            StringBuilder stringBuilder = new StringBuilder();
            List<RefineItem> selectedFilters = AppContext.getInstance().getAllSelectedFilters();

            for (RefineItem refineItem : selectedFilters) {
                stringBuilder.append(refineItem.getDisplayName(getContext()));
                stringBuilder.append(", ");
            }

            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());

            _showFilters.setText(stringBuilder);
            _showFilters.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_green, 0, R.drawable.icon_arrow_green, 0);
        } else {
            _showFilters.setText(R.string.calories_ingredients_and_diet);
            _showFilters.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_green, 0);
        }
    }

    private void refreshFiltersState() {
        if(AppContext.getInstance().hasSelectedFilters()) {
            _clearFilters.setVisibility(VISIBLE);
        } else {
            _clearFilters.setVisibility(GONE);
        }

        updateFiltersButton();
    }

    private void loadHistoryItems() {

        // Reads saved searches, capped at the limit TableSearches supplies, and shows them in
        // history mode.
        TableSearches.GetSearches request = new TableSearches.GetSearches(TableSearches.getSearchesLimit());
        List<SearchModel> searches = DBUtil.executeDBRequest(request);

        _suggestAdapter.setAndNotify(searches, SuggestAdapter.SuggestionMode.HISTORY);
    }

    private void showSuggestions(List<SearchModel> suggestions) {
        _suggestAdapter.setAndNotify(suggestions, SuggestAdapter.SuggestionMode.SUGGESTION);
    }

    private void startSearch() {
        // Blank or whitespace-only text with no filters is ignored: the listener is not called and
        // editing mode stays as it was.
        if (AppContext.getInstance().hasSelectedFilters() || (_searchBox.getText().toString().trim().length() > 0)) {
            if(_listener != null) {
                _listener.onSearchStarted();
            }
            setEditing(false);
        }
    }

    public void displayHistoryItems() {
        loadHistoryItems();
        _searchBox.showDropDown();
    }

    public void hideHistoryItems() {
        _searchBox.dismissDropDown();
    }

    @Override
    public void onCancelableEditTextAccepted() {
        hideHistoryItems();
        // Accepting a blank box is handled like a cancel, so the listener gets
        // onSearchEditCanceled instead of onSearchStarted.
        if(_searchBox.getText().toString().trim().length() == 0) {
            if(_listener != null) {
                _listener.onSearchEditCanceled();
            }

            setEditing(false);
        } else {
            startSearch();
        }
    }

    @Override
    public void onCancelableEditTextEditingCanceled() {
        hideHistoryItems();
        if(_listener != null) {
            _listener.onSearchEditCanceled();
        }

        setEditing(false);
    }

    @Override
    public void onCancelableEditTextEditingStarted() {
        // Editing is turned on before the drop-down opens, so the text watcher will start
        // autocomplete as soon as the user types.
        setEditing(true);
        displayHistoryItems();
        if(_listener != null) {
            _listener.onSearchEditStarted();
        }
    }

    @Override
    public void onStartService(HTTPServiceProxy proxy, boolean startOfService) {

    }

    @Override
    public void onInProgress(HTTPServiceProxy proxy) {

    }

    @Override
    public void onResponse(HTTPServiceProxy proxy, Object objectResponse) {
        // Any response other than an ArrayList is ignored, and only SearchModel items are kept.
        // Error callbacks below are empty, so a failed request leaves the current suggestions as
        // they are.
        if(objectResponse instanceof ArrayList) {
            List<SearchModel> suggests = new ArrayList<SearchModel>();
            ArrayList<?> response = (ArrayList<?>) objectResponse;

            for (Object item : response) {
                if(item instanceof SearchModel) {
                    suggests.add((SearchModel)item);
                }
            }

            int maxItems;
            // With no context the limit is 0, so an empty list is shown.
            if(getContext() == null) {
                maxItems = 0;
            } else {
                maxItems = getContext().getResources().getInteger(R.integer.suggest_limit);
            }

            int numAvailableSuggests = suggests.size();
            // Trims to the resource limit; for example, 12 results with a limit of 5 keep the
            // first 5.
            if(numAvailableSuggests > maxItems) {
                suggests = suggests.subList(0, maxItems);
            }

            showSuggestions(suggests);
        }
    }

    @Override
    public void onError(HTTPServiceProxy proxy, Object failure) {

    }

    @Override
    public void onSystemError(HTTPServiceProxy proxy, Exception ex) {

    }

    public boolean isEditing() {
        return _isEditing;
    }

    /**
     * Leaving edit mode moves focus to the root layout and hides the keyboard, so the box loses
     * focus and its drop-down state.
     */
    private void setEditing(boolean editing) {
        _isEditing = editing;

        if(editing) {
            _searchBox.requestFocus();
        } else {
            findViewById(R.id.root_layout).requestFocus();
            AppUtils.hideKeyboard(this);
        }
    }

    public void onSelectedSuggest(SearchModel suggest) {
        // Editing is switched off before setText, so the text change does not start an
        // autocomplete request.
        setEditing(false);
        _searchBox.setText(suggest.getSearch());

        // A suggestion with saved filters replaces the current calorie and ingredient filters,
        // which are parsed from JSON. Each diet and restriction checkbox is selected exactly when
        // its value appears in the suggestion's lists, and all four are then written back to
        // AppContext before the search starts.
        if(suggest.getFiltersString() != null) {

            CaloriesRefineItem calories = CaloriesRefineItem.fromJson(suggest.getCalories());

            IngredientsRefineItem ingredients = IngredientsRefineItem.fromJson(suggest.getIngredients());

            List<CheckBoxRefineItem> diets = AppContext.getInstance().getDietFilter();
            List<String> recentDiets = suggest.getDietTypes();
            for (CheckBoxRefineItem diet : diets) {
                diet.setSelected(recentDiets.contains(diet.getValue()));
            }

            List<CheckBoxRefineItem> restrictions = AppContext.getInstance().getRestrictionsFilter();
            List<String> recentRestrictions = suggest.getRestrictions();
            for (CheckBoxRefineItem restriction : restrictions) {
                restriction.setSelected(recentRestrictions.contains(restriction.getValue()));
            }

            AppContext.getInstance().setCaloriesFilter(calories);
            AppContext.getInstance().setIngredientsFilter(ingredients);
            AppContext.getInstance().setDietFilter(diets);
            AppContext.getInstance().setRestrictionsFilter(restrictions);
        }

        startSearch();
    }

    /**
     * Removes stored searches inside a transaction, passing the current time to RemoveOldSearches.
     * Failures are printed, and endTransaction runs only if a transaction is still open.
     */
    public void onClearHistory() {
        try {
            DBUtil.beginTransaction();
            DBUtil.executeDBRequest(new TableSearches.RemoveOldSearches(System.currentTimeMillis()));
            DBUtil.setTransactionSuccessful();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(DBUtil.inTransaction()) {
                DBUtil.endTransaction();
            }
        }
        // Clearing the box while editing makes the watcher open the history again, so
        // hideHistoryItems must come last to close it.
        _searchBox.setText("");
        AppContext.getInstance().setSearchString("");
        hideHistoryItems();
    }

    /**
     * Notified when a search starts, when editing begins, and when editing is cancelled or
     * accepted with a blank box.
     */
    public interface SearchBarListener {
        void onSearchStarted();

        void onSearchEditStarted();

        void onSearchEditCanceled();
    }

}
