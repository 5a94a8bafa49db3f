/*
 * Shows the recipes of one stored search one per page in a ViewPager, with an optional horizontal
 * "try also" strip that is driven by the same database cursor, so a position in the strip is the
 * same position in the pager. The search and the current recipe ids come from the intent or the
 * saved state. Recipes are queried on a background thread in onStart and released in onStop.
 * Swiping to the last loaded page asks for the next result page, and a successful result reloads
 * the cursor. Bookmark toggles show at once and are reverted if the request fails. Share actions
 * set a flag that shows a thank-you dialog on the next onStart.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldato.baseapp.adapters.TryAlsoAdapter;
import com.caldato.baseapp.custom.GalleryRecipeItem;
import com.caldato.baseapp.custom.LoadMoreListener;
import com.caldato.baseapp.custom.RecipeView;
import com.caldato.baseapp.custom.RecipeViewListener;
import com.caldato.baseapp.custom.RecipeViewNavigationListener;
import com.caldato.baseapp.custom.RecipeViewTablet;
import com.caldato.baseapp.custom.SearchBar;
import com.caldato.baseapp.custom.ShareTypePopup;
import com.caldato.baseapp.dialogs.ThankYouDialog;
import com.caldato.baseapp.fragments.RequestFragment;
import com.caldato.baseapp.fragments.SearchRequestFragment;
import com.caldato.baseapp.fragments.SearchRequestListener;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.MyRecipes.AddToBookmarksRequest;
import com.caldato.baseapp.http.impl.MyRecipes.RemoveFromBookmarksRequest;
import com.caldato.baseapp.shealth.SHealthUtils;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TablePages;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.sqlite.TableSearches;
import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.sqlite.model.SearchModel;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.BitmapUtils;
import com.caldato.baseapp.utils.DisplayUtil;
import com.caldato.baseapp.utils.FontUtil;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;
import com.caldato.baseapp.utils.MD5;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pinterest.pinit.PinItButton;

import java.io.File;

import org.lucasr.twowayview.TwoWayView;

/**
 * sliding recipe wizard
 */
public class RecipesSliderActivity extends BaseFragmentActivity implements SearchRequestListener, ShareTypePopup.ShareRecipeListener, SearchBar.SearchBarListener, RecipeViewListener, RecipeViewNavigationListener, LoadMoreListener, AppContext.ProfileListener {
  /**
   * Tag under which the next-page SearchRequestFragment is registered by
   * RequestFragment.doRequest.
   */
  private static final String TAG_SEARCH_REQUEST = "TAG_SEARCH_REQUEST";
  /**
   * Key used both as an intent extra and as a saved-state key.
   */
  public static final String ARG_SEARCH_MODEL_ID = "ARG_SEARCH_MODEL_ID";
  /**
   * Key used both as an intent extra and as a saved-state key; the saved value wins over the
   * intent in onCreate.
   */
  public static final String ARG_RECIPE_MODEL_ID = "ARG_RECIPE_MODEL_ID";
  private static final String ARG_AT_LEAST_ONE_RECIPE_CHANGED_BOOKMARK_STATE = "ARG_AT_LEAST_ONE_RECIPE_CHANGED_BOOKMARK_STATE";
  private static final String ARG_CURRENT_SEARCH_STRING = "ARG_CURRENT_SEARCH_STRING";
  private static final String ARG_START_IN_EDIT_MODE = "ARG_START_IN_EDIT_MODE";
  private static final String ARG_PENDING_ADD_TO_BOOKMARKS = "ARG_PENDING_ADD_TO_BOOKMARKS";
  private static final String ARG_SHOULD_SHOW_THANK_YOU_POPUP = "ARG_SHOULD_SHOW_THANK_YOU_POPUP";

  /**
   * Stays -1 when neither the intent nor the saved state carries an id; it is still passed to
   * GetSearchByID as is.
   */
  private long mSearchModelID = -1;
  /**
   * Id of the recipe on screen, updated in selectRecipeAtPosition; after every cursor reload
   * findRecipe uses it to go back to the same page.
   */
  private long mRecipeModelID;
  private RecipesAdapter mRecipesAdapter;
  private ViewPager mRecipePager;
  private TwoWayView mTryAlsoView;
  private TryAlsoAdapter mTryAlsoAdapter;
  private SearchBar mSb;
  /**
   * Shared by the pager adapter and the try-also adapter; replaced in loadCursor and closed in
   * onStop and onDestroy.
   */
  protected Cursor mRecipesCursor;
  private SearchModel mSearchModel;
  /**
   * Whether the search bar was being edited at the last pause or save; onResume reopens editing
   * once and then clears it.
   */
  private boolean mStartInEditMode;
  /**
   * Set by any bookmark toggle and saved across recreation, so that reloadMyRecipesIfNeeded
   * reopens the my-recipes list on back.
   */
  private boolean mAtLeastOneRecipeChangedBookmarkState = false;
  /**
   * Set when a signed-out user taps bookmark; onStart consumes it after the user returns from
   * sign-in.
   */
  private boolean mPendingAddToBookmarks = false;
  private PinItButton mPinItBtnForShare;
  /**
   * Set by the share actions; onStart shows the thank-you dialog once and clears it, so it appears
   * on return from the share target.
   */
  private boolean mShouldShowThankYouPopUp;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recipes_slider);

    // For the search id the intent extra wins over the saved state; for the recipe id below, the
    // order is the other way round.
    if(getIntent().hasExtra(ARG_SEARCH_MODEL_ID)) {
      mSearchModelID = getIntent().getLongExtra(ARG_SEARCH_MODEL_ID, -1);
    } else if(savedInstanceState != null && savedInstanceState.containsKey(ARG_SEARCH_MODEL_ID)) {
      mSearchModelID = savedInstanceState.getLong(ARG_SEARCH_MODEL_ID);
    }

    // Synchronous lookup on the main thread; the result may be null, and the later uses check for
    // that.
    mSearchModel = DBUtil.executeDBRequest(new TableSearches.GetSearchByID(mSearchModelID));


    mSb = (SearchBar) findViewById(R.id.searchBar);
    mSb.setListener(this);

    // On tablets the search bar is put in button mode.
    if (DisplayUtil.isTabletDevice(this)) {
      mSb.setMode(SearchBar.SearchBarMode.BUTTON_MODE);
    }


    // A search whose text starts with the prefix checked here is not shown in the bar. A plain
    // user query is shown.
    if (mSearchModel != null && mSearchModel.getSearch() != null && !mSearchModel.getSearch().startsWith("edamam-search://")) {
      mSb.setText(mSearchModel.getSearch());
    }

    if(getIntent().hasExtra(ARG_RECIPE_MODEL_ID)) {
      mRecipeModelID = getIntent().getLongExtra(ARG_RECIPE_MODEL_ID, 0);
    }

    // The saved id overrides the intent extra, so after recreation the user stays on the recipe
    // they had swiped to.
    if(savedInstanceState != null && savedInstanceState.containsKey(ARG_RECIPE_MODEL_ID)) {
      mRecipeModelID = savedInstanceState.getLong(ARG_RECIPE_MODEL_ID);
    }


    mTryAlsoAdapter = new TryAlsoAdapter(this);
    // Starts as true; loadCursor recomputes it from the search's element count after every load.
    mTryAlsoAdapter.setCanLoadMore(true);
    mTryAlsoAdapter.setEnableCollapses(true);
    mTryAlsoAdapter.setListener(this);


    mTryAlsoView = (TwoWayView) findViewById(R.id.tryAlsoView);
    // The strip exists only in layouts that contain tryAlsoView, so every use of it is
    // null-checked.
    if (mTryAlsoView != null) {
      mTryAlsoView.setAdapter(mTryAlsoAdapter);
      mTryAlsoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Only recipe tiles move the pager. The click position maps one to one onto pager
          // positions because both adapters read the same cursor.
          if (view instanceof GalleryRecipeItem) {
            mRecipePager.setCurrentItem(position, false);
          }
        }
      });
    }

    // Optional view, like the strip.
    TextView tvTryAlso = ((TextView) findViewById(R.id.tvTryAlso));

    if (tvTryAlso != null) {
      tvTryAlso.setTypeface(FontUtil.getGeorgia());
    }

    mRecipePager = (ViewPager) findViewById(R.id.ingredients_pager);
    mRecipesAdapter = new RecipesAdapter();
    mRecipePager.setAdapter(mRecipesAdapter);

    mRecipePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Asks for more only on the last loaded page and only while the search reports more
        // elements than are loaded. With 20 rows and an element count of 45, selecting position 19
        // calls onLoadMore with the recipe at 19; with 45 rows it does not.
        if (position == mRecipesCursor.getCount() - 1 && mSearchModel != null && mSearchModel.getElementsCount() > mRecipesCursor.getCount()) {
          onLoadMore(getRecipeForPosition(position));
        }

        AppUtils.hideKeyboard(mRecipePager);

        // Also records the id of the shown recipe, so a reload or recreation returns to it.
        selectRecipeAtPosition(position);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });


    // Restored after the views are built, so the saved search text replaces the text set from the
    // search model above.
    if (savedInstanceState != null) {
      mAtLeastOneRecipeChangedBookmarkState = savedInstanceState.getBoolean(ARG_AT_LEAST_ONE_RECIPE_CHANGED_BOOKMARK_STATE);
      mSb.setText(savedInstanceState.getString(ARG_CURRENT_SEARCH_STRING));
      mStartInEditMode = savedInstanceState.getBoolean(ARG_START_IN_EDIT_MODE);
      mPendingAddToBookmarks = savedInstanceState.getBoolean(ARG_PENDING_ADD_TO_BOOKMARKS);
      mShouldShowThankYouPopUp = savedInstanceState.getBoolean(ARG_SHOULD_SHOW_THANK_YOU_POPUP);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(ARG_AT_LEAST_ONE_RECIPE_CHANGED_BOOKMARK_STATE, mAtLeastOneRecipeChangedBookmarkState);
    outState.putLong(ARG_SEARCH_MODEL_ID, mSearchModelID);
    outState.putLong(ARG_RECIPE_MODEL_ID, mRecipeModelID);
    // Stores the bar's live editing state rather than the field, which is cleared after the first
    // resume.
    outState.putBoolean(ARG_START_IN_EDIT_MODE, mSb.isEditing());
    outState.putString(ARG_CURRENT_SEARCH_STRING, mSb.getText());
    outState.putBoolean(ARG_PENDING_ADD_TO_BOOKMARKS, mPendingAddToBookmarks);
    outState.putBoolean(ARG_SHOULD_SHOW_THANK_YOU_POPUP, mShouldShowThankYouPopUp);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onNavBarBackPressed(View view) {

    // When the screen was opened from a deep link, back goes to HomeActivity and this screen
    // finishes, instead of leaving the app.
    if(getIntent().getBooleanExtra("extra_launched_from_deeplink", false)){
      startActivity(new Intent(this, HomeActivity.class));
      finish();
    } else {
      onBackPressed();
    }
  }

  @Override
  public void onBackPressed() {
    // Runs before super, so the refreshed list is started before this activity finishes.
    reloadMyRecipesIfNeeded();
    super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Paired with the unregister call in onPause.
    AppContext.getInstance().registerFilterListener(mSb);
    mSb.update(true);
    if (mStartInEditMode) {
      mSb.startEdit();
      mStartInEditMode = false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();


    AppUtils.hideKeyboard(this);
    AppContext.getInstance().unregisterFilterListener(mSb);
    // Captured here so the next onResume can put the bar back into edit mode.
    mStartInEditMode = mSb.isEditing();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with the unregister call in onStop.
    AppContext.getInstance().registerProfileListener(this);

    // The loader stays visible until loadCursor delivers a non-null cursor.
    findViewById(R.id.loader).setVisibility(View.VISIBLE);

    loadCursor();

    // Back from sign-in: if the user is now logged in, the recipe that was current is toggled. The
    // flag is cleared either way, so a cancelled sign-in drops the pending bookmark.
    if (mPendingAddToBookmarks) {
      if (AppContext.getInstance().isUserLoggedIn()) {
        RecipeModel recipeModel = DBUtil.executeDBRequest(new TableRecipes.GetRecipeByID(mRecipeModelID));

        if (recipeModel != null) {
          addRemoveBookmark(recipeModel);
        }
      }

      mPendingAddToBookmarks = false;
    }

    if (mShouldShowThankYouPopUp) {
      mShouldShowThankYouPopUp = false;
      new ThankYouDialog().show(getSupportFragmentManager(), "thankYouDialog");
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    AppContext.getInstance().unregisterProfileListener(this);
    // Both adapters are detached before the cursor is closed, so neither reads a closed cursor.
    mRecipesAdapter.setRecipesCursor(null);
    if (mTryAlsoAdapter != null) {
      mTryAlsoAdapter.swapCursor(null);
    }

    if (mRecipesCursor != null && !mRecipesCursor.isClosed()) {
      mRecipesCursor.close();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A cursor that loadCursor delivered after onStop is closed here.
    if (mRecipesCursor != null && !mRecipesCursor.isClosed()) {
      mRecipesCursor.close();
    }
  }

  private void addRemoveBookmark(RecipeModel recipeModel) {
    // Set before the outcome of the request is known; a failed request still counts as a change.
    mAtLeastOneRecipeChangedBookmarkState = true;

    // Optimistic toggle: the pages are redrawn now, and the request callbacks restore the old
    // state on error.
    recipeModel.setBookmarked(!recipeModel.isBookmarked());
    mRecipePager.getAdapter().notifyDataSetChanged();

    // send request
    if (recipeModel.isBookmarked()) {
      // The request is chosen by the new state: true means add, false means remove.
      addRecipeToBookmarked(recipeModel);
    } else {
      removeRecipeFromBookmarked(recipeModel);
    }
  }

  private void reloadMyRecipesIfNeeded() {
    // The list is reopened only when the search text equals the my-recipes query string and a
    // bookmark changed. A fresh SearchActivity is started so the list reflects the new bookmarks.
    if (mAtLeastOneRecipeChangedBookmarkState && mSearchModel != null && mSearchModel.getSearch() != null &&
            mSearchModel.getSearch().equals(getResources().getString(R.string.search_my_recipes_query))) {
      Intent i = new Intent(this, SearchActivity.class);
      i.putExtra("ARG_SEARCH", mSearchModel.getSearch());
      i.putExtra("ARG_IS_MY_RECIPES_SEARCH", true);
      startActivity(i);
    }
  }

  private void selectRecipeAtPosition(int position) {
    // Guard so the call from onPageSelected does not set the same item again.
    if (mRecipePager.getCurrentItem() != position) {
      mRecipePager.setCurrentItem(position, false);
    }

    // Moves the shared cursor to this position as a side effect.
    RecipeModel recipeModel = getRecipeForPosition(position);
    if (recipeModel != null) {
      mRecipeModelID = recipeModel.getId();
    }

    if (mTryAlsoAdapter != null) {
      // Marks the matching tile in the strip as the selected one.
      mTryAlsoAdapter.setCollapsedPosition(position);
    }
  }

  private RecipeModel getRecipeForPosition(int position) {
    // Returns null when no cursor has been delivered or after onStop closed it.
    if (mRecipesCursor == null || mRecipesCursor.isClosed()) {
      return null;
    }

    if (mRecipesCursor.getPosition() != position) {
      mRecipesCursor.moveToPosition(position);
    }

    // Maps the row under the cursor, so every caller leaves the cursor on the requested position.
    return RecipeModel.generateMapObject(mRecipesCursor);
  }

  private void loadCursor() {


    // The query runs in doInBackground off the main thread; onPostExecute runs on the main thread
    // and swaps the cursor into both adapters.
    new AsyncTask<Void, Void, Cursor>() {

      @Override
      protected Cursor doInBackground(Void... params) {
        // load recipes
        Cursor cursor = DBUtil.executeDBRequest(new TableRecipes.GetRecipesCursorBySearch(mSearchModel));
        return cursor;
      }

      @Override
      protected void onPostExecute(Cursor result) {
        // A null result leaves the old cursor in place and the loader visible.
        if (result != null) {
          // The previous cursor is closed before the new one is handed to the adapters.
          if (mRecipesCursor != null && !mRecipesCursor.isClosed()) {
            mRecipesCursor.close();
          }

          mRecipesCursor = result;
          findViewById(R.id.loader).setVisibility(View.GONE);
          mRecipesAdapter.setRecipesCursor(mRecipesCursor);

          if (mTryAlsoAdapter != null) {
            mTryAlsoAdapter.swapCursor(mRecipesCursor);
            // With 20 rows and an element count of 45 the strip may load more; once 45 rows are
            // loaded it may not.
            mTryAlsoAdapter.setCanLoadMore(mSearchModel != null && mSearchModel.getElementsCount() > mRecipesCursor.getCount());
          }
          // Returns to the page of mRecipeModelID; an unknown id lands on position 0 because
          // findRecipe falls back to the first row.
          selectRecipeAtPosition(findRecipe(mRecipeModelID));
        }
      }
    }.execute();
  }

  /**
   * Linear scan of the shared cursor. It returns the row position of the id, 0 if the id is
   * absent, or -1 if there is no cursor or the cursor has no rows.
   */
  private int findRecipe(long recipeID) {
    if (mRecipesCursor == null) {
      return -1;
    }
    // move to last current recipe
    boolean found = false;
    // An empty cursor is closed here and -1 is returned.
    if (!mRecipesCursor.moveToFirst()) {
      mRecipesCursor.close();
      return -1;
    }

    while (!mRecipesCursor.isAfterLast()) {
      RecipeModel model = RecipeModel.generateMapObject(mRecipesCursor);
      // The long argument is boxed to Long for the comparison with the model id.
      if (model.getId().equals(recipeID)) {
        found = true;
        break;
      } else {
        mRecipesCursor.moveToNext();
      }
    }

    // Not found: the cursor is moved back to the first row, so the returned position is 0.
    if (!found) {
      mRecipesCursor.moveToFirst();
    }
    return mRecipesCursor.getPosition();
  }

  @Override
  public void onLoadMore(RecipeModel model) {
    // Only one next-page request at a time; the flag is cleared in searchResult and in
    // searchError.
    if (mRequestSent) {
      return;
    }

    // start new search
    if (mSearchModel != null && model != null) {
      mRequestSent = true;

      PageModel pageModel = DBUtil.executeDBRequest(new TablePages.GetPageByID(model.getPageID()));
      // Defaults to page 1 when the recipe's page row is missing. A recipe from page 2 leads to a
      // request for page 3.
      long page = 1;
      if (pageModel != null) {
        page = pageModel.getPage();
      }
      RequestFragment.doRequest(TAG_SEARCH_REQUEST, getSupportFragmentManager(),
              SearchRequestFragment.newInstance(page + 1, mSearchModelID, mSearchModel.getSearch(), AppContext.getInstance().getToken()));
    }

  }

  @Override
  public void onSearchStarted() {
    Intent startSearch = new Intent(this, SearchActivity.class);
    // The current bar text starts a new search on its own screen.
    startSearch.putExtra("ARG_SEARCH", mSb.getText());
    startActivity(startSearch);

  }

  /**
   * Guards against duplicate next-page requests between onLoadMore and the result callbacks.
   */
  private volatile boolean mRequestSent = false;

  @Override
  public void searchResult(SearchModel search, PageModel page) {

    // Only a result with both a search and a page reloads the cursor; the request flag is cleared
    // in every case.
    if (search != null && page != null) {
      loadCursor();
    }

    mRequestSent = false;
  }

  @Override
  public void searchError(Object error) {
    mRequestSent = false;
  }

  protected View getPageView(RecipeModel recipeModel, int position) {
    View pageView = null;

    // Tablets get a view with previous and next buttons and sharing; phones get the plain view.
    if (DisplayUtil.isTabletDevice(this)) {
      RecipeViewTablet recipeViewTablet = new RecipeViewTablet(this);
      recipeViewTablet.setRecipeViewListener(this);
      recipeViewTablet.setRecipeViewNavigationListener(this);
      recipeViewTablet.setShareRecipeListener(this);
      // With 5 pages, position 0 shows only next, position 4 shows only previous, and positions 1
      // to 3 show both.
      recipeViewTablet.setRecipeNavigation(position > 0, position < (mRecipesAdapter.getCount() - 1));
      recipeViewTablet.setRecipe(recipeModel);

      pageView = recipeViewTablet;
    } else {
      RecipeView recipeView = new RecipeView(this);
      recipeView.setListener(this);
      recipeView.setRecipe(recipeModel);
      pageView = recipeView;
    }

    return pageView;
  }

  @Override
  public void onGoToRecipeHtml(RecipeModel recipeModel) {
    Intent webIntent = new Intent(this, WebActivity.class);
    webIntent.putExtra("ARG_URL", recipeModel.getSourceUrl());
    startActivity(webIntent);
    // Records an analytics event for the tap on the recipe name.
    GoogleAnalyticsHelper.sendEvent("AndroidApp", "recipe_screen", "recipeName_clicked", 0L);
  }

  @Override
  public void onShareRecipe(RecipeModel recipeModel, View view) {
    ShareTypePopup popup = new ShareTypePopup(this);
    popup.setListener(this);
    popup.setRecipeModel(recipeModel);
    popup.showAsDropDown(view);
    // Called after showing so the popup is sized to its content.
    popup.update(view, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void onLogRecipeAsEaten(RecipeModel recipeModel) {
    SHealthUtils.showLogRecipeAsEaten(this, recipeModel);
    // Applies a fade animation to the screen that was just opened.
    overridePendingTransition(R.anim.fade_show, R.anim.fade_hide);
  }

  @Override
  public void onAddRemoveBookmark(RecipeModel recipeModel) {
    if (AppContext.getInstance().isUserLoggedIn()) {

      addRemoveBookmark(recipeModel);

    } else {

      // Deferred toggle: onStart completes it when the user returns logged in.
      mPendingAddToBookmarks = true;

      Intent intent = new Intent(this, SignInActivity.class);
      // Brings an existing sign-in screen to the front instead of stacking a new one.
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
    }
  }

  @Override
  public void onPrevRecipe() {
    // Relies on ViewPager clamping an out-of-range item.
    mRecipePager.setCurrentItem(mRecipePager.getCurrentItem() - 1, false);
  }

  @Override
  public void onNextRecipe() {
    mRecipePager.setCurrentItem(mRecipePager.getCurrentItem() + 1, false);
  }

  /**
   * Pager adapter that builds a new recipe view for each visible position from its cursor.
   */
  private class RecipesAdapter extends PagerAdapter {
    private Cursor recipesCursor;

    public void setRecipesCursor(Cursor recipesCursor) {
      this.recipesCursor = recipesCursor;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      // Reports 0 pages while the adapter is detached or the cursor is closed, so the pager is
      // empty between onStop and the next load.
      return recipesCursor == null || recipesCursor.isClosed() ? 0 : recipesCursor.getCount();
    }

    public Object instantiateItem(ViewGroup container, int position) {
      // Moves the cursor to the position before the row is mapped into a model.
      if (recipesCursor.getPosition() != position) {
        recipesCursor.moveToPosition(position);
      }
      View pageView = getPageView(RecipeModel.generateMapObject(mRecipesCursor), position);
      mRecipePager.addView(pageView);
      return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes every notifyDataSetChanged rebuild all pages, which is how bookmark
      // and login changes are redrawn.
      return POSITION_NONE;
    }
  }

  /**
   * The state was already set to not bookmarked. Both error callbacks put it back to bookmarked,
   * redraw, and show a message.
   */
  private void removeRecipeFromBookmarked(final RecipeModel recipeModel) {
    RemoveFromBookmarksRequest request = new RemoveFromBookmarksRequest(recipeModel.getUri(), AppContext.getInstance().getToken());
    request.setTaskListener(new HTTPServiceProxyListener() {

      @Override
      public void onSystemError(HTTPServiceProxy target, Exception ex) {
        recipeModel.setBookmarked(true);
        mRecipePager.getAdapter().notifyDataSetChanged();

        Toast.makeText(RecipesSliderActivity.this, getResources().getString(R.string.remove_from_bookmark_err), Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onStartService(HTTPServiceProxy target, boolean success) {

      }

      @Override
      public void onResponse(HTTPServiceProxy target, Object data) {
        // Confirms the optimistic state; no redraw is needed because the pages already show it.
        recipeModel.setBookmarked(false);

      }

      @Override
      public void onInProgress(HTTPServiceProxy target) {

      }

      @Override
      public void onError(HTTPServiceProxy target, Object data) {
        recipeModel.setBookmarked(true);
        mRecipePager.getAdapter().notifyDataSetChanged();
        Toast.makeText(RecipesSliderActivity.this, getResources().getString(R.string.remove_from_bookmark_err), Toast.LENGTH_SHORT).show();
      }
    });
    request.execute(RecipesSliderActivity.this);
  }

  /**
   * Mirror of the removal: both error callbacks put the state back to not bookmarked and redraw.
   */
  private void addRecipeToBookmarked(final RecipeModel recipeModel) {

    AddToBookmarksRequest request = new AddToBookmarksRequest(recipeModel.getUri(), AppContext.getInstance().getToken());
    request.setTaskListener(new HTTPServiceProxyListener() {

      @Override
      public void onSystemError(HTTPServiceProxy target, Exception ex) {
        recipeModel.setBookmarked(false);
        mRecipePager.getAdapter().notifyDataSetChanged();
        Toast.makeText(RecipesSliderActivity.this, getResources().getString(R.string.add_to_bookmark_err), Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onStartService(HTTPServiceProxy target, boolean success) {

      }

      @Override
      public void onResponse(HTTPServiceProxy target, Object data) {
        // Confirms the optimistic state set in addRemoveBookmark.
        recipeModel.setBookmarked(true);
      }

      @Override
      public void onInProgress(HTTPServiceProxy target) {

      }

      @Override
      public void onError(HTTPServiceProxy target, Object data) {
        recipeModel.setBookmarked(false);
        mRecipePager.getAdapter().notifyDataSetChanged();
        Toast.makeText(RecipesSliderActivity.this, getResources().getString(R.string.add_to_bookmark_err), Toast.LENGTH_SHORT).show();
      }
    });
    request.execute(RecipesSliderActivity.this);
  }

  @Override
  public void onUserLoginStatusChanged() {
    // Rebuilds every page so views that depend on login state are redrawn.
    mRecipePager.getAdapter().notifyDataSetChanged();

  }

  @Override
  public void onSearchEditStarted() {

  }

  @Override
  public void onSearchEditCanceled() {

  }

  @Override
  public void onUserProfileInfoChanged() {

  }

  @Override
  public void onShareRecipeViaPinterest(RecipeModel recipeModel) {
    // Set first, so the thank-you dialog appears when the user comes back.
    mShouldShowThankYouPopUp = true;
    // The button is created once and reused; performClick starts the pin flow with the recipe's
    // image and share URL.
    if (mPinItBtnForShare == null) {
      PinItButton.setPartnerId("YOUR_PINTEREST_PARTNER_ID");
      mPinItBtnForShare = new PinItButton(this);
    }

    mPinItBtnForShare.setDescription(getString(R.string.share_text_pinterest));
    mPinItBtnForShare.setImageUrl(recipeModel.getImage());
    mPinItBtnForShare.setUrl(recipeModel.getShareUrl());

    mPinItBtnForShare.performClick();
  }

  @Override
  public void onShareRecipeViaFacebook(RecipeModel recipeModel) {
    // Shares the recipe link only; AUTOMATIC mode lets the Facebook SDK pick the dialog form.
    ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(recipeModel.getShareUrl()))
            .build();

    ShareDialog dialog = new ShareDialog(this);
    dialog.show(content, ShareDialog.Mode.AUTOMATIC);
  }

  @Override
  public void onShareRecipeViaGooglePlus(RecipeModel recipeModel) {
    String msg = getString(R.string.share_text_url, recipeModel.getShareUrl());
    // The package name limits the share intent to that app.
    prepareShareViaIntent(recipeModel, msg, "com.google.android.apps.plus");
  }

  @Override
  public void onShareRecipeViaEmail(RecipeModel recipeModel) {
    String msg = getString(R.string.share_text_email, recipeModel.getShareUrl());
    // "email" is a marker that launchShareViaIntent sends to the email helper rather than used as
    // a package.
    prepareShareViaIntent(recipeModel, msg, "email");
  }

  @Override
  public void onShareRecipeViaSMS(RecipeModel recipeModel) {
    mShouldShowThankYouPopUp = true;
    AppUtils.sendSms(this, getString(R.string.share_text_sms, recipeModel.getLabel(), recipeModel.getShareUrl()), null);
  }

  @Override
  public void onShareRecipeViaMore(RecipeModel recipeModel) {
    String msg = getString(R.string.share_text_url, recipeModel.getShareUrl());
    // A null package leaves the target app open.
    prepareShareViaIntent(recipeModel, msg, null);
  }

  private void prepareShareViaIntent(final RecipeModel recipeModel, final String msg, final String snsPackage) {

    // Without an image URL only the text is shared.
    if (TextUtils.isEmpty(recipeModel.getImage())) {
      launchShareViaIntent(recipeModel, msg, null, snsPackage);
    } else {
      // The cache file is named by the MD5 hash of the image URL, so sharing the same image again
      // reuses the file.
      final String filePath = App.getInstance().getAppExternalCacheDir().getAbsolutePath() + "/" + MD5.getMd5Hash(recipeModel.getImage()) + ".jpg";

      File file = new File(filePath);

      if (file.exists()) {
        launchShareViaIntent(recipeModel, msg, filePath, snsPackage);
      } else {
        // Glide downloads the image as a bitmap. It is saved to the cache path and then shared; if
        // the load fails, the text is shared without an image.
        Glide.with(this).asBitmap().load(recipeModel.getImage()).into(new CustomTarget<Bitmap>() {
          @Override
          public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            // The shared path is the one the save helper returns, which may differ from the
            // requested path.
            String savedFilePath = BitmapUtils.saveBitmapToCacheFile(bitmap, filePath);
            launchShareViaIntent(recipeModel, msg, savedFilePath, snsPackage);
          }

          @Override
          public void onLoadCleared(Drawable placeholder) {

          }

          @Override
          public void onLoadFailed(Drawable errorDrawable) {
            launchShareViaIntent(recipeModel, msg, null, snsPackage);
          }
        });
      }
    }
  }

  private void launchShareViaIntent(final RecipeModel recipeModel, final String msg, final String imgFilePath, final String snsPackage) {
    mShouldShowThankYouPopUp = true;
    // The constant is on the left, so a null package falls through to the generic share intent.
    if ("email".equals(snsPackage)) {
      AppUtils.sendEmail(this, null, recipeModel.getLabel(), msg, imgFilePath);
    } else {
      AppUtils.shareViaIntent(this, msg, imgFilePath, snsPackage);
    }
  }
}
