/*
 * Runs the home screen: a search bar that moves between a centered resting place and the top of
 * the screen, a horizontal list of freshly picked recipes read through a database cursor, a popup
 * area for a sign-in prompt or account notices, and an ad-removal purchase. onStart refreshes the
 * user picture, the recipe list and the popup and registers for profile changes; onStop closes the
 * cursor and unregisters. onResume and onPause register the search bar as a filter listener and
 * carry its editing state across pauses. Recipe rows come either straight from the database or
 * after a request fragment calls back searchResult or searchError. The fields mIsSearchBarOnTop
 * and mSearchPosition decide whether a move of the bar happens and where it lands.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldato.baseapp.adapters.RecipesAdapter;
import com.caldato.baseapp.custom.AnimatingFrameLayout;
import com.caldato.baseapp.custom.GalleryRecipeItem;
import com.caldato.baseapp.custom.ProfileInfoPopupView;
import com.caldato.baseapp.custom.SearchBar;
import com.caldato.baseapp.custom.SignInUpPopupView;
import com.caldato.baseapp.dialogs.DisableAdsDialog;
import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.fragments.FreshlyPickedRequestFragment;
import com.caldato.baseapp.fragments.RequestFragment;
import com.caldato.baseapp.fragments.ResendConfirmationEmailRequestFragment;
import com.caldato.baseapp.fragments.SearchRequestListener;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.inapp.IabManager;
import com.caldato.baseapp.shealth.SHealthUtils;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.sqlite.model.SearchModel;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.DisplayUtil;
import com.caldato.baseapp.utils.FontUtil;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.lucasr.twowayview.TwoWayView;

/**
 * Implements the callbacks of the search bar, the recipe request, profile changes, the
 * resend-confirmation request and the disable-ads dialog, so all of them land on methods of this
 * activity.
 */
public class HomeActivity extends BaseFragmentActivity implements SearchBar.SearchBarListener, SearchRequestListener, AppContext.ProfileListener, ResendConfirmationEmailRequestFragment
		.ResendConfirmationEmailRequestListener, DisableAdsDialog.DisableAdsDialogListener {

	private static final String LOG_TAG = HomeActivity.class.getSimpleName();

	/**
	 * Fragment tags; resendConfirmationEmail looks its tag up to stop a request still running
	 * before starting another.
	 */
	private static final String TAG_FRESHLY_PICKED_REQUEST = "TAG_FRESHLY_PICKED_REQUEST";
	private static final String TAG_RESEND_CONFIRMATION_EMAIL_REQUEST = "TAG_RESEND_CONFIRMATION_EMAIL_REQUEST";

	/**
	 * Saved-state keys; onCreate reads them back so a recreated screen keeps the search text and
	 * reopens editing.
	 */
	private static final String ARG_CURRENT_SEARCH_STRING = "ARG_CURRENT_SEARCH_STRING";
	private static final String ARG_START_IN_EDIT_MODE = "ARG_START_IN_EDIT_MODE";

	private static final String CONTRIBUTE_URL = "http://contribute.example/projects/recipes";

	private SearchBar mSearchBar;
	/**
	 * Filled from saved state or by onPause, and reset to false by the next onResume once it has
	 * reopened editing and moved the bar up.
	 */
	private boolean mStartInEditMode = false;

	/**
	 * True while the bar sits under the nav bar; it starts true so that the first
	 * showSearchBarInCenter call really moves the bar to the center.
	 */
	private boolean mIsSearchBarOnTop = true;
	/**
	 * Zero means not measured yet; the layout listener in onStart sets it to the bottom edge of
	 * the contribute block on screen, the lowest top margin the centered bar may take.
	 */
	private int mSearchPosition = 0;

	private View mContributeBlock;
	private View mNavBar;

	private AnimatingFrameLayout mPopupViewContainer;
	/**
	 * Popup currently placed in the container, or null when none applies; showPopupWindow only
	 * shows the container when this is set.
	 */
	private View mCurrentPopupView;

	private ImageView mUserPicImageView;

	private View mFreshlyPickedProgressBar;
	private TwoWayView mFreshlyPickedListView;

	// Keeps the reference to the freshly picked cursor from DB to close it on activity stop
	private Cursor mFreshlyPickedCursor;

	// Keeps the current IAB manager instance to be able to release it
	private IabManager mIabManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		mNavBar = findViewById(R.id.nav_bar);
		mPopupViewContainer = (AnimatingFrameLayout) findViewById(R.id.popups);
		mUserPicImageView = (ImageView) findViewById(R.id.ivUserPic);

		Typeface typefaceGeorgia = FontUtil.getGeorgia();
		((TextView) findViewById(R.id.freshly_lbl)).setTypeface(typefaceGeorgia);

		findViewById(R.id.tvLogo).setVisibility(View.GONE);

		mFreshlyPickedProgressBar = findViewById(R.id.progress_bar);
		mFreshlyPickedListView = (TwoWayView) findViewById(R.id.freshPicks);

		mContributeBlock = findViewById(R.id.contribute_block);
		mContributeBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the contribute address to whatever app handles a view intent.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CONTRIBUTE_URL));
				startActivity(marketIntent);
			}
		});

		mSearchBar = (SearchBar) findViewById(R.id.search_bar);
		mSearchBar.setListener(this);
		mSearchBar.setMode(SearchBar.SearchBarMode.BUTTON_MODE);
		findViewById(R.id.ivLogo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logo only acts while the bar is on top: it hides the keyboard and sends the
				// bar back to the center with animation.
				if (mIsSearchBarOnTop) {
					AppUtils.hideKeyboard(mSearchBar);
					showSearchBarInCenter(true);
				}
			}
		});

		// Null on a fresh start, so the bar keeps its default text and editing stays off.
		if (savedInstanceState != null) {
			mSearchBar.setText(savedInstanceState.getString(ARG_CURRENT_SEARCH_STRING));
			mStartInEditMode = savedInstanceState.getBoolean(ARG_START_IN_EDIT_MODE);
		}

		// The purchase manager gets the post-resume, pause, destroy and activity-result events of
		// this activity until onDestroy.
		mIabManager = new IabManager(this);

		if (SHealthUtils.isSHealthEnabledAndAvailable()) {
			SHealthUtils.showSHealthDisclaimerIfNeed(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(ARG_CURRENT_SEARCH_STRING, mSearchBar.getText());
		outState.putBoolean(ARG_START_IN_EDIT_MODE, mSearchBar.isEditing());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so the bar only receives filter changes while the
		// screen is resumed.
		AppContext.getInstance().registerFilterListener(mSearchBar);
		mSearchBar.update(true);
		if (mStartInEditMode) {
			mSearchBar.startEdit();
			mStartInEditMode = false;
			// Posted rather than called at once, so the move runs after the current resume work,
			// when the bar's position can be read.
			mSearchBar.post(new Runnable() {
				@Override
				public void run() {
					showSearchBarOnTop();
				}
			});
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		mIabManager.onPostResume();
	}

	@Override
	protected void onPause() {
		mIabManager.onPause();
		super.onPause();
		// Read after super.onPause so the next onResume can restore an edit the user left open.
		mStartInEditMode = mSearchBar.isEditing();
		AppContext.getInstance().unregisterFilterListener(mSearchBar);
	}

	@Override
	public void onStart() {
		super.onStart();

		updateUserPic();

		// Update freshly picked recipes if needed
		updateFreshlyPicked();

		// A listener is added on each start; the zero check lets only a layout pass with no
		// measured position place the bar, without animation. For example, a block whose top is at
		// 600 on screen with height 150 gives mSearchPosition 750.
		mContributeBlock.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
				.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mSearchPosition == 0) {
					int[] location = {0, 0};
					mContributeBlock.getLocationOnScreen(location);
					mSearchPosition = location[1] + mContributeBlock.getHeight();
					// Because mIsSearchBarOnTop starts true, this first call does move the bar to
					// its centered place.
					showSearchBarInCenter(false);
				}
			}
		});

		// The popup is rebuilt on every start because login or profile state may have changed
		// while the screen was stopped.
		updatePopupState();

		if (!AppUtils.isInternetAvailable(this)) {
			new NoConnectionDialog().show(getSupportFragmentManager(), "noConnectionDialog");
		}

		// Paired with the unregister in onStop, so login and profile callbacks only arrive while
		// the screen is started.
		AppContext.getInstance().registerProfileListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cursor is open only between start and stop; onStart reopens it through
		// updateFreshlyPicked. The list lets go of it until then.
		if (mFreshlyPickedCursor != null && !mFreshlyPickedCursor.isClosed()) {
			mFreshlyPickedListView.setAdapter(null);
			mFreshlyPickedCursor.close();
		}

		AppContext.getInstance().unregisterProfileListener(this);
	}

	@Override
	protected void onDestroy() {
		mIabManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase manager consumes its own results; any result it does not claim goes to the
		// superclass.
		if (mIabManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		super.finish();
		// Replaces the default closing transition with the fade pair; onBackPressed does the same.
		overridePendingTransition(R.anim.fade_show, R.anim.fade_hide);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_show, R.anim.fade_hide);
	}

	/**
	 * For example, with the stored update time at T, a start at T plus 23 hours is under
	 * DAY_IN_MILLIS and reuses the database rows, while T plus 25 hours starts a request.
	 */
	private void updateFreshlyPicked() {
		// If the last update was less than a day ago, the stored rows are reused; otherwise a new
		// request runs. The progress bar then stays up until searchResult or searchError.
		if ((System.currentTimeMillis() - SharedPreferencesUtil.getUpdateTimeFreshlyPicked(HomeActivity.this)) <
				DateUtils.DAY_IN_MILLIS) {
			// Update not needed
			refreshFreshlyPickedFromDB();
		} else {
			// Update needed
			showFreshlyPicked();
			// Hides the list while the request runs; hideFreshlyPickedProgressBar shows it again.
			showFreshlyPickedProgressBar();
			RequestFragment.doRequest(TAG_FRESHLY_PICKED_REQUEST, getSupportFragmentManager(),
					FreshlyPickedRequestFragment.newInstance());
		}
	}

	private void recipeSelected(RecipeModel recipe) {
		Intent intent = new Intent(this, RecipesSliderActivity.class);
		// Only the recipe id goes to the slider screen, under this key.
		intent.putExtra("ARG_RECIPE_MODEL_ID", recipe.getId());
		startActivity(intent);

		GoogleAnalyticsHelper.sendEvent("AndroidApp", "recipe_screen", "recipe_clicked", 0L);
	}

	private void refreshFreshlyPickedFromDB() {
		// Close the previous cursor before replacing it, since the field holds the only reference.
		// The list lets go of it too, so that it never reads a closed cursor.
		if (mFreshlyPickedCursor != null && !mFreshlyPickedCursor.isClosed()) {
			mFreshlyPickedListView.setAdapter(null);
			mFreshlyPickedCursor.close();
		}
		// The new cursor replaces the field even if it is null; in that case the list keeps no
		// adapter.
		mFreshlyPickedCursor = DBUtil.executeDBRequest(new TableRecipes.GetRecipesCursorBySearch(null));

		if (mFreshlyPickedCursor == null) {
			return;
		}

		// An empty or null result leaves the list without an adapter and its visibility as it was.
		if (mFreshlyPickedCursor.moveToFirst()) {
			mFreshlyPickedListView.setAdapter(new RecipesAdapter(this, mFreshlyPickedCursor));
			mFreshlyPickedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Clicks on any other kind of row view are ignored.
					if (view instanceof GalleryRecipeItem) {
						recipeSelected(((GalleryRecipeItem) view).getRecipeModel());
					}
				}
			});

			showFreshlyPicked();
		}
	}

	private void showFreshlyPicked() {
		LinearLayout freshlyPickedLayout = (LinearLayout) findViewById(R.id.freshly_picked_layout);
		freshlyPickedLayout.setVisibility(View.VISIBLE);

		// Fades from transparent to opaque over 300 ms; each call restarts the fade, even when the
		// layout was already visible.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(300);
		freshlyPickedLayout.startAnimation(alphaAnimation);
	}

	@Override
	public void onSearchEditStarted() {
		// Starting an edit moves the bar up; cancelling or submitting sends it back to the center.
		showSearchBarOnTop();
	}

	@Override
	public void onSearchEditCanceled() {
		showSearchBarInCenter(true);
	}

	@Override
	public void onSearchStarted() {
		// The bar goes back to the center before the search screen opens, and the query text
		// travels as the ARG_SEARCH extra.
		showSearchBarInCenter(true);

		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("ARG_SEARCH", mSearchBar.getText());
		startActivity(intent);
	}

	/**
	 * Shows the popup, then moves the bar down unless it is already centered. The target top is
	 * the larger of the screen center less half a grid item and mSearchPosition, so the bar never
	 * starts above the bottom of the contribute block. For example, a 1920 screen and a 300 item
	 * give (1920 - 300) / 2 = 810; a measured 750 loses to it, and 900 would win.
	 */
	public void showSearchBarInCenter(boolean animated) {
		showPopupWindow();

		mSearchBar.setVisibility(View.VISIBLE);

		if (mIsSearchBarOnTop) {
			// The flag flips before the animation starts, so calls made during the 300 ms run do
			// not start a second move.
			mIsSearchBarOnTop = false;

			int searchPosition = mSearchPosition;

			int displayHeight = DisplayUtil.getScreenSize(this).y;
			int centerPosition = (displayHeight - (int) getResources().getDimension(R.dimen.grid_item_height)) / 2;
			int minSearchTopMargin = centerPosition;

			if (searchPosition > minSearchTopMargin) {
				minSearchTopMargin = searchPosition;
			}

			Log.d("TAG", "showSearchBarInCenter() " + minSearchTopMargin + " | " + searchPosition + " | " + centerPosition);
			if (animated) {
				// Distance from the bar's current top to the target, where the margin set at the
				// end puts it. For example, top 100 and target 810 give an offset of 710.
				int offset = -mSearchBar.getTop() + minSearchTopMargin;
				// A translate animation only moves the drawing; the real position changes in
				// onAnimationEnd, where clearAnimation drops the offset before the new top margin
				// takes over.
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, offset);
				anim.setDuration(300);
				final int centerBarPosition = minSearchTopMargin;
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						mSearchBar.hideHistoryItems();
					}

					@Override
					public void onAnimationEnd(Animation anim) {
						mSearchBar.clearAnimation();

						// The contribute block, hidden when the bar went up, returns only once the
						// bar has landed.
						showContributeBlock();

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchBar.getLayoutParams();
						if (params != null) {
							params.setMargins(params.leftMargin, centerBarPosition, params.rightMargin, params
									.bottomMargin);
						}
						mSearchBar.requestLayout();
						mSearchBar.invalidate();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				mSearchBar.startAnimation(anim);
			} else {
				// Used for the first placement from the layout listener: the history items are
				// hidden and the margin is set at once.
				mSearchBar.hideHistoryItems();

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchBar.getLayoutParams();
				if (params != null) {
					params.setMargins(params.leftMargin, minSearchTopMargin, params.rightMargin, params.bottomMargin);
				}
				mSearchBar.requestLayout();
				mSearchBar.invalidate();
			}
		}
	}

	/**
	 * Hides the popup and the contribute block at once, then slides the bar to the nav bar's
	 * bottom, read at call time as the new top margin. History items appear only after the bar
	 * arrives.
	 */
	public void showSearchBarOnTop() {
		hidePopupWindow();

		hideContributeBlock();

		// When the bar is already on top, only the hiding above takes place.
		if (!mIsSearchBarOnTop) {
			mIsSearchBarOnTop = true;

			final int topBarPosition = mNavBar.getBottom();
			int offset = -mSearchBar.getTop() + topBarPosition;
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, offset);
			anim.setDuration(300);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mSearchBar.hideHistoryItems();
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					mSearchBar.clearAnimation();

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchBar.getLayoutParams();
					if (params != null) {
						params.setMargins(params.leftMargin, topBarPosition, params.rightMargin, params.bottomMargin);
					}
					mSearchBar.requestLayout();
					mSearchBar.invalidate();

					mSearchBar.displayHistoryItems();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mSearchBar.startAnimation(anim);
		}
	}

	private void showPopupWindow() {
		if (mCurrentPopupView != null) {
			try {
				// If showing fails, the error is logged and the screen carries on with the popup
				// hidden.
				mPopupViewContainer.show();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to show popup", e);
			}
		}
	}

	private void hidePopupWindow() {
		mPopupViewContainer.hide();
	}

	/**
	 * Swaps the list for the progress bar; hideFreshlyPickedProgressBar does the exact reverse.
	 */
	private void showFreshlyPickedProgressBar() {
		if (mFreshlyPickedProgressBar != null) {
			mFreshlyPickedProgressBar.setVisibility(View.VISIBLE);
		}
		if (mFreshlyPickedListView != null) {
			mFreshlyPickedListView.setVisibility(View.GONE);
		}
	}

	private void hideFreshlyPickedProgressBar() {
		if (mFreshlyPickedProgressBar != null) {
			mFreshlyPickedProgressBar.setVisibility(View.GONE);
		}
		if (mFreshlyPickedListView != null) {
			mFreshlyPickedListView.setVisibility(View.VISIBLE);
		}
	}

	private void showContributeBlock() {
		if (mContributeBlock != null) {
			mContributeBlock.setVisibility(View.VISIBLE);
		}
	}

	private void hideContributeBlock() {
		if (mContributeBlock != null) {
			mContributeBlock.setVisibility(View.GONE);
		}
	}

	@Override
	public void searchResult(SearchModel search, PageModel page) {
		// On success the list is reloaded from the database, not from the returned page, and then
		// takes the progress bar's place.
		refreshFreshlyPickedFromDB();
		hideFreshlyPickedProgressBar();
	}

	@Override
	public void searchError(Object exception) {
		// On error the list comes back with whatever adapter it had, which may be none.
		hideFreshlyPickedProgressBar();
	}

	/**
	 * Clears the popup and picks a new one. Logged out gives the sign-in popup; logged in with a
	 * loaded, reactivated profile gives a notice that clears the flag and rebuilds after 2 s. An
	 * unconfirmed email gives a tappable resend notice; any other case gives no popup.
	 */
	private void updatePopupState() {
		hidePopupWindow();
		mPopupViewContainer.removeAllViews();
		mCurrentPopupView = null;

		if (AppContext.getInstance().isUserLoggedIn()) {
			if (AppContext.getInstance().isProfileInfoLoaded()) {
				if (AppContext.getInstance().isProfileReactivated()) {
					mCurrentPopupView = new ProfileInfoPopupView(this);
					((ProfileInfoPopupView) mCurrentPopupView).setText(getResources().getString(R.string
							.account_reactivated));
					AppContext.getInstance().setProfileReactivated(false);
					// The timer fires off the UI thread, so the rebuild moves to the UI thread and
					// is skipped once the activity is no longer active. With the flag cleared,
					// that second pass falls through to the email check.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (isActive()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updatePopupState();
									}
								});
							}
						}
					}, 2000);
				} else if (!AppContext.getInstance().getProfile().isEmailConfirmed()) {
					mCurrentPopupView = new ProfileInfoPopupView(this);
					((ProfileInfoPopupView) mCurrentPopupView).setText(getResources().getString(R.string
							.confirm_email, AppContext.getInstance().getProfile().getEmail()));
					mCurrentPopupView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resendConfirmationEmail();
						}
					});
				}
			}
		} else {
			mCurrentPopupView = new SignInUpPopupView(this);
		}

		if (mCurrentPopupView != null) {
			mPopupViewContainer.addView(mCurrentPopupView);
		}

		// Does nothing when no popup was chosen, so the container stays hidden from the hide
		// above.
		showPopupWindow();
	}

	/**
	 * Stops any earlier resend request, then starts one with the current token; the outcome
	 * arrives in onResendConfirmationEmailSuccess or onResendConfirmationEmailFailure.
	 */
	private void resendConfirmationEmail() {
		// If there are already some requests, stop them
		RequestFragment requestFragment = (RequestFragment) getFragment(TAG_RESEND_CONFIRMATION_EMAIL_REQUEST);
		if (requestFragment != null) {
			requestFragment.stopRequest();
		}

		RequestFragment.doRequest(TAG_RESEND_CONFIRMATION_EMAIL_REQUEST, getSupportFragmentManager(),
				ResendConfirmationEmailRequestFragment.newInstance(AppContext.getInstance().getToken()));
	}

	private void updateUserPic() {
		// The picture is shown only once profile info is loaded; Glide loads the small image into
		// the view, and otherwise the view is removed from the layout.
		if (AppContext.getInstance().isProfileInfoLoaded()) {
			mUserPicImageView.setVisibility(View.VISIBLE);
			String imageUrl = AppContext.getInstance().getProfile().getImageUrl(Profile.ProfileImageSize.SMALL);
			Glide.with(mUserPicImageView).load(imageUrl).into(mUserPicImageView);
		} else {
			mUserPicImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onUserLoginStatusChanged() {
		// A login change refreshes the picture and the popup and reloads the recipe list from the
		// database.
		updateUserPic();
		updatePopupState();
		refreshFreshlyPickedFromDB();
	}

	@Override
	public void onUserProfileInfoChanged() {
		updatePopupState();
	}

	@Override
	public void onResendConfirmationEmailSuccess() {
		String successMessage = getResources().getString(R.string.resend_email_success);
		// The success text is shown in the same dialog class used for errors, with null as the
		// first argument.
		ErrorDialog dialog = ErrorDialog.newInstance(null, successMessage);
		dialog.show(getSupportFragmentManager(), "errorDialog");
	}

	@Override
	public void onResendConfirmationEmailFailure(Object exception) {
		// Any failure that is neither a string nor an ErrorResponse leaves the message null, and
		// the dialog still shows.
		String errorMessage = null;
		if (exception instanceof String) {
			errorMessage = (String) exception;
		} else if (exception instanceof ErrorResponse) {
			ErrorResponse errorResponse = (ErrorResponse) exception;
			errorMessage = errorResponse.getMessage();
		}

		ErrorDialog dialog = ErrorDialog.newInstance(null, errorMessage);
		dialog.show(getSupportFragmentManager(), "errorDialog");
	}

	public void onDisableAdsClicked(View view) {
		// Opens the dialog whose button calls back onDisableAdButtonClicked on this activity.
		DisableAdsDialog.newInstance().show(getSupportFragmentManager(), "disableAdsDialog");
	}

	@Override
	public void onDisableAdButtonClicked() {
		// Hands the purchase to the manager created in onCreate.
		mIabManager.onDisableAdsPurchase();
	}
}
