/*
 * Shows the app's navigation menu as a dialog pinned to the top right of the screen. It holds an
 * expandable list of entries, a user info line, and sign-in, sign-up, home and close buttons. The
 * entries start as a fixed common set built in onCreate. Each time the dialog starts, or
 * AppContext reports a login change, updateMenu adds or removes the logged-in set and sorts the
 * list again. The dialog listens to AppContext only between onStart and onStop, so the view it
 * updates exists whenever a callback arrives. The ids of expanded groups are captured on stop and
 * in saved state, then reapplied after each menu update.
 */
package com.caldato.baseapp.dialogs;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.BaseFragmentActivity;
import com.caldato.baseapp.HomeActivity;
import com.caldato.baseapp.R;
import com.caldato.baseapp.SearchActivity;
import com.caldato.baseapp.SettingsActivity;
import com.caldato.baseapp.SignInActivity;
import com.caldato.baseapp.SignUpActivity;
import com.caldato.baseapp.adapters.MenuAdapter;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;
import com.caldato.baseapp.utils.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuDialog extends DialogFragment 
implements
	AppContext.ProfileListener,
	View.OnClickListener {
	
    /**
     * Bundle key under which the ids of expanded groups survive recreation.
     */
    private static final String EXTRA_EXPANDED_IDS = "ExpandedIds";
    
	private ExpandableListView mMenuExpandableListView;
	private TextView mUserInfoTextView;
	
	/**
	 * Built lazily and then reused, so the same instances are added to and removed from
	 * mMenuItems, which is the list given to the adapter.
	 */
	private List<MenuItem> mCommonMenuItems;
	private List<MenuItem> mLoggedInMenuItems;
	private List<MenuItem> mMenuItems;
	private MenuAdapter mMenuAdapter;

	/**
	 * Group ids of the expanded groups, taken on stop or from saved state and reapplied in
	 * updateMenu; null until one of those has run.
	 */
	private long[] expandedIds;
	
	/**
	 * Public no-argument constructor so the framework can recreate the fragment.
	 */
	public MenuDialog() {
		// Empty constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts with the common entries only; updateMenu merges in the logged-in entries once the
		// view exists.
		mMenuItems = new ArrayList<MenuItem>();
		mMenuItems.addAll(getCommonMenuItems());
		
		// Created once per fragment instance and attached to the list again each time the view is
		// inflated.
		mMenuAdapter = new MenuAdapter(getActivity());
		mMenuAdapter.setMenuItems(mMenuItems);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before content is set, so the no-title request happens
		// here before the view is returned; the window is then made transparent, undimmed and
		// anchored top right.
		Window window = getDialog().getWindow();
		if (window != null) {
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setGravity(Gravity.TOP | Gravity.RIGHT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setWindowAnimations(R.style.menu_animation);
		}
		
		// Tapping outside the menu closes it.
		getDialog().setCanceledOnTouchOutside(true);
		
		View view = inflater.inflate(R.layout.menu_dialog, container, false);
		mUserInfoTextView = (TextView)view.findViewById(R.id.tvUserInfo);
		mMenuExpandableListView = (ExpandableListView)view.findViewById(R.id.menu_list);
		mMenuExpandableListView.setAdapter(mMenuAdapter);
		
        // All four buttons route to onClick, which tells them apart by view id.
        view.findViewById(R.id.btn_close_menu).setOnClickListener(this);
        view.findViewById(R.id.btnGoToHomeActivity).setOnClickListener(this);
        view.findViewById(R.id.btnSignIn).setOnClickListener(this);
        view.findViewById(R.id.btnSignUp).setOnClickListener(this);
        
		return view;
	}
	
	@Override
	public void onClick(View view) {
		final int viewId = view.getId();
		if (viewId == R.id.btn_close_menu) {
			dismiss();
		} else if (viewId == R.id.btnGoToHomeActivity) {
			onGoToHomeClicked();
		} else if (viewId == R.id.btnSignIn) {
			onSignInClicked();
		} else if (viewId == R.id.btnSignUp) {
			onSignUpClicked();
		} else {
			// Any other view wired to this listener is only logged.
			Log.w("MenuDialog:onClick", "Unknow view id: " +viewId);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop limits callbacks to the span in which
		// getView() is non-null, which updateMenu relies on.
		AppContext.getInstance().registerProfileListener(this);
		// Both refreshes run on every start, so changes made while the dialog was stopped and
		// unregistered are picked up.
		updateMenu();
		updateUserInfo();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AppContext.getInstance().unregisterProfileListener(this);
        // Expanded state is captured here so that, when the same instance starts again, updateMenu
        // can reopen the same groups.
        expandedIds = getExpandedIds();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the live list rather than the field; getExpandedIds gives null only when the
        // adapter is not built, and then nothing is written.
        expandedIds = getExpandedIds();
        if (expandedIds != null) {
            outState.putLongArray(EXTRA_EXPANDED_IDS, expandedIds);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a recreated fragment carries saved ids; onStart runs after this, so updateMenu sees
        // them.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_EXPANDED_IDS)) {
                expandedIds = savedInstanceState.getLongArray(EXTRA_EXPANDED_IDS);
            }
        }
    }

	@Override
	public void onUserLoginStatusChanged() {
		updateMenu();
	}
	
	@Override
	public void onUserProfileInfoChanged() {
		updateUserInfo();
	}
	
	private void updateMenu() {
		// Sign-in, sign-up and the divider show only when logged out; the user info line shows
		// only when logged in.
		final boolean isUserLoggedIn = AppContext.getInstance().isUserLoggedIn();
		getView().findViewById(R.id.btnSignIn).setVisibility(isUserLoggedIn ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.btnSignUp).setVisibility(isUserLoggedIn ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.vDivider).setVisibility(isUserLoggedIn ? View.GONE : View.VISIBLE);
		mUserInfoTextView.setVisibility(isUserLoggedIn ? View.VISIBLE : View.GONE);
		if (isUserLoggedIn) {
			List<MenuItem> loggedInMenuItems = getLoggedInMenuItems();
			// The logged-in list returns the same instances on each call, so contains keeps a
			// second login from adding duplicates, and removeAll finds the same entries again on
			// logout.
			for (MenuItem menuItem : loggedInMenuItems) {
				if (!mMenuItems.contains(menuItem)) {
					mMenuItems.add(menuItem);
				}
			}
		} else {
			mMenuItems.removeAll(getLoggedInMenuItems());
		}
		// Sorting uses MenuItem's natural order, so the position of the merged entries comes from
		// its compareTo, not from insertion order.
		Collections.sort(mMenuItems);
		mMenuAdapter.notifyDataSetChanged();
		
		// Expansion is reapplied after the data change, because group indexes may have shifted.
		if (expandedIds != null) {
		    restoreExpandedState(expandedIds);
		}
	}
	
	private void updateUserInfo() {
		// The default profile icon is set first and stays if the image load never completes.
		mUserInfoTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_profile, 0, 0, 0);
		if (AppContext.getInstance().isProfileInfoLoaded()) {
			final String userName = AppContext.getInstance().getProfile().getUserName();
			final String fullName = AppContext.getInstance().getProfile().getFullName();
			// Uses the full name unless it is null or empty, and falls back to the user name.
			mUserInfoTextView.setText(!TextUtils.isEmpty(fullName) ? fullName : userName);
			final String imageUrl = AppContext.getInstance().getProfile().getImageUrl(Profile.ProfileImageSize.SMALL);
			// Glide.with(this) ties the request to this fragment's lifecycle; the bitmap arrives
			// later on the main thread and replaces the default icon.
			Glide.with(this)
				.asBitmap()
				.load(imageUrl)
				.into(new CustomTarget<Bitmap>() {

		            @Override
					public void onLoadCleared(Drawable placeholder) {
					}

					@Override
					public void onResourceReady(Bitmap icon, Transition<? super Bitmap> transition) {
						// The bitmap goes through createScaledBitmap at its own width and height
						// without filtering, and is wrapped as the text view's left drawable.
						final BitmapDrawable image =
							new BitmapDrawable(getResources(),
									Bitmap.createScaledBitmap(icon, icon.getWidth(), icon.getHeight(), false));
						mUserInfoTextView.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
					}
				});
		} else {
			// Logged out or profile not yet loaded: the text and every drawable, including the
			// default icon, are cleared.
			mUserInfoTextView.setText(null);
			mUserInfoTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * On the first call, builds the About group with four sub-items and the Feedback entry; later
	 * calls return the cached list.
	 */
	private List<MenuItem> getCommonMenuItems() {
		if (mCommonMenuItems != null) {
			return mCommonMenuItems;
		}
		
		// Needs an attached activity, which holds in onCreate, where this is first called.
		final Resources resources = getActivity().getResources();
		mCommonMenuItems = new ArrayList<MenuItem>();
		
        // About
		MenuItem menuItemAbout = new MenuItem();
		// About takes position 3 and Feedback position 4 among the top-level entries.
		menuItemAbout.setPosition(3);
		menuItemAbout.setTitle(resources.getString(R.string.about_btn));
		menuItemAbout.setImageDrawable(R.drawable.icon_about);
		// Each sub-item opens an info page through the host activity and records an analytics
		// event.
		List<MenuItem> subItems = new ArrayList<MenuItem>();
		
		MenuItem subItem = new MenuItem();
		subItem.setPosition(1);
		subItem.setTitle(resources.getString(R.string.company_btn));
		subItem.setOnMenuItemSelected(new MenuItem.OnMenuItemSelected() {
			
			@Override
			public void performAction() {
				showInfo("recipes.example/about/m-company.jsp");
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "companyBtn_clicked", 0);
			}
		});
		subItems.add(subItem);
		subItem = new MenuItem();
		subItem.setPosition(2);
		subItem.setTitle(resources.getString(R.string.media_btn));
		subItem.setOnMenuItemSelected(new MenuItem.OnMenuItemSelected() {
			
			@Override
			public void performAction() {
				showInfo("recipes.example/about/m-media.jsp");
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "mediaBtn_clicked", 0);
			}
		});
		subItems.add(subItem);
		subItem = new MenuItem();
		subItem.setPosition(3);
		subItem.setTitle(resources.getString(R.string.terms_btn));
		subItem.setOnMenuItemSelected(new MenuItem.OnMenuItemSelected() {
			
			@Override
			public void performAction() {
				showInfo("www.recipes.example/about/terms.jsp");
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "termsBtn_clicked", 0);
			}
		});
		subItems.add(subItem);
		subItem = new MenuItem();
		subItem.setPosition(4);
		subItem.setTitle(resources.getString(R.string.legal_btn));
		subItem.setOnMenuItemSelected(new MenuItem.OnMenuItemSelected() {
			
			@Override
			public void performAction() {
				showInfo("www.recipes.example/about/privacy.jsp");
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "privacyBtn_clicked", 0);
			}
		});
		subItems.add(subItem);
        menuItemAbout.setSubItems(subItems);
		mCommonMenuItems.add(menuItemAbout);
		
        // Feedback
		MenuItem menuItemFeedback = new MenuItem();
		menuItemFeedback.setPosition(4);
		menuItemFeedback.setTitle(resources.getString(R.string.feedback_btn));
        menuItemFeedback.setImageDrawable(R.drawable.icon_feedback);
		menuItemFeedback.setOnMenuItemSelected(new MenuItem.OnMenuItemSelected() {
			
			@Override
			public void performAction() {
				sendFeedback();
			}
		});
		mCommonMenuItems.add(menuItemFeedback);
		
		return mCommonMenuItems;
	}
	
	/**
	 * Uses the same lazy caching as getCommonMenuItems; positions 1, 2 and 5 fall on either side
	 * of the common entries' 3 and 4.
	 */
	private List<MenuItem> getLoggedInMenuItems() {
		final Resources resources = getActivity().getResources();
		
		if (mLoggedInMenuItems != null) {
			return mLoggedInMenuItems;
		}
		
		mLoggedInMenuItems = new ArrayList<MenuItem>();
		
		MenuItem menuItem = new MenuItem();
		menuItem.setPosition(1);
		menuItem.setTitle(resources.getString(R.string.my_recipes));
		menuItem.setImageDrawable(R.drawable.icon_myrecipes);
		menuItem.setOnMenuItemSelected(new MenuItem.OnMenuItemSelected() {
			
			@Override
			public void performAction() {
				myRecipes();
			}
		});
		mLoggedInMenuItems.add(menuItem);
		
		menuItem = new MenuItem();
		menuItem.setPosition(2);
		menuItem.setTitle(resources.getString(R.string.settings));
		menuItem.setImageDrawable(R.drawable.icon_settings);
		menuItem.setOnMenuItemSelected(new MenuItem.OnMenuItemSelected() {
			
			@Override
			public void performAction() {
				userSettings();
			}
		});
		mLoggedInMenuItems.add(menuItem);

		menuItem = new MenuItem();
		menuItem.setPosition(5);
		menuItem.setTitle(resources.getString(R.string.logout));
		menuItem.setImageDrawable(R.drawable.icon_logout);
		menuItem.setOnMenuItemSelected(new MenuItem.OnMenuItemSelected() {
			
			@Override
			public void performAction() {
				logout();
			}
		});
		mLoggedInMenuItems.add(menuItem);
		
		return mLoggedInMenuItems;
	}

	/**
	 * CLEAR_TOP reuses an existing HomeActivity in the task and finishes the activities above it;
	 * the back animations make the move look like a return.
	 */
	private void openHomeScreen() {
		final Intent intent = new Intent(getActivity(), HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_back_show, R.anim.activity_back_hide);
	}
	
	private void sendFeedback() {
		// Opens an email through AppUtils with two string resources, records the event and closes
		// the menu.
		AppUtils.sendEmail(getActivity(), getString(R.string.recipient),
				null, getString(R.string.facebook_text), null);
		GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "feedback_clicked", 0);
		dismiss();
	}

	/**
	 * The host activity must be a BaseFragmentActivity, or the cast throws.
	 */
	private void showInfo(String path) {
		((BaseFragmentActivity)getActivity()).showInfoDialog(path);
	}
	
	/**
	 * Clears the shared filters, then opens SearchActivity with the my-recipes query text and a
	 * flag marking it as that search.
	 */
	private void myRecipes() {
		GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "my_recipes_clicked", 0);
		dismiss();
		AppContext.getInstance().clearAllFilters();
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		intent.putExtra("ARG_SEARCH", getResources()
				.getString(R.string.search_my_recipes_query));
		intent.putExtra("ARG_IS_MY_RECIPES_SEARCH", true);
		startActivity(intent);
	}

	private void userSettings() {
		GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "user_settings_clicked", 0);
		dismiss();
		final Intent intent = new Intent(getActivity(), SettingsActivity.class);
        getActivity().startActivity(intent);
	}
	
	/**
	 * The user is logged out before the home screen opens, so HomeActivity is started after the
	 * logout call.
	 */
	private void logout() {
		GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "logout_clicked", 0);
		dismiss();
		AppContext.getInstance().logoutUser();
		openHomeScreen();
	}

	private void onGoToHomeClicked() {
		GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "go_to_home_screen_clicked", 0);
		dismiss();
		openHomeScreen();
	}

	private void onSignUpClicked() {
		GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "sign_up_clicked", 0);
		dismiss();
	    Intent intent = new Intent(getActivity(), SignUpActivity.class);
        // REORDER_TO_FRONT brings an existing SignUpActivity forward instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    getActivity().startActivity(intent);
	}

	private void onSignInClicked() {
		GoogleAnalyticsHelper.sendEvent("AndroidApp", "menu", "sign_in_clicked", 0);
		dismiss();
        Intent intent = new Intent(getActivity(), SignInActivity.class);
        // REORDER_TO_FRONT brings an existing SignInActivity forward instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getActivity().startActivity(intent);
	}
	
    /**
     * Remembers the currently expanded group IDs in an array to be
     * persisted
     */
    private long[] getExpandedIds() {
        // Null here means the dialog has not been through onCreate; callers treat null as nothing
        // to save or restore.
        if (mMenuAdapter == null) {
            // Not initialized
            return null;
        }

        final int count = mMenuAdapter.getGroupCount();
        ArrayList<Long> ids = new ArrayList<Long>();
        // With four groups where only index 1 is expanded, the result is a one-element array
        // holding the adapter's id for group 1.
        for (int i = 0; i < count; i++) {
            if (mMenuExpandableListView.isGroupExpanded(i)) {
                long id = mMenuAdapter.getGroupId(i);
                ids.add(id);
            }
        }

        return toLongArray(ids);
    }
    
    /**
     * Expands the groups with the given IDs
     *
     * @param ids the IDs to be expanded
     */
    private void restoreExpandedState(long[] ids) {
        // The field is updated even when nothing can be expanded yet.
        this.expandedIds = ids;
        if (ids == null || mMenuAdapter == null) {
            return;
        }

        int count = mMenuAdapter.getGroupCount();
        // Each current group is checked against the saved ids, so a group whose id is unchanged
        // but whose index moved still expands; groups already open stay open and none are
        // collapsed.
        for (int i = 0; i < count; i++) {
            long id = mMenuAdapter.getGroupId(i);
            if (inArray(ids, id)) {
                mMenuExpandableListView.expandGroup(i);
            }
        }
    }
    
    /**
     * Linear scan; an empty array gives false.
     */
    private static boolean inArray(long[] array, long value) {
        for (long v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unboxes each Long into the matching slot; an empty list gives an empty array.
     */
    private static long[] toLongArray(List<Long> list) {
        long[] ret = new long[list.size()];
        int i = 0;
        for (Long e : list)  {
            ret[i++] = e;
        }
        return ret;
    }

}
