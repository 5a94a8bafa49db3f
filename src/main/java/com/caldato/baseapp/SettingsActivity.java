/*
 * Shows the logged-in user's profile and opens the dialogs that edit email, password, username or
 * personal data, or deactivate the account. Each creation starts a fresh profile request tracked
 * under TAG_PROFILE_REQUEST. A successful result is handed to AppContext, and the AppContext
 * listener callback onUserProfileInfoChanged redraws the screen through updateView. The activity
 * listens only between onResume and onPause, so onResume also redraws if a profile is already
 * loaded. The S Health sync checkbox is wired only when SHealthUtils reports it enabled and
 * available, and its state is kept in SharedPreferencesUtil.
 */
package com.caldato.baseapp;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.dialogs.profileDialogs.ChangeEmailDialog;
import com.caldato.baseapp.dialogs.profileDialogs.ChangePasswordDialog;
import com.caldato.baseapp.dialogs.profileDialogs.ChangePersonalDataDialog;
import com.caldato.baseapp.dialogs.profileDialogs.ChangeUserNameDialog;
import com.caldato.baseapp.dialogs.profileDialogs.DeactivateAccountDialog;
import com.caldato.baseapp.fragments.ProfileRequestFragment;
import com.caldato.baseapp.fragments.RequestFragment;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.shealth.SHealthUtils;
import com.caldato.baseapp.utils.FontUtil;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import java.util.Locale;

public class SettingsActivity extends BaseFragmentActivity implements
        AppContext.ProfileListener, ProfileRequestFragment.ProfileRequestListener {

    /**
     * The same tag starts the request in onCreate and finds its fragment again in onBackPressed so
     * it can be stopped.
     */
    private static final String TAG_PROFILE_REQUEST = "TAG_PROFILE_REQUEST";

    /**
     * Assigned only when S Health is enabled and available; its one other use in updateView sits
     * behind the same check, so it may stay null otherwise.
     */
    private CheckBox mSyncWithSHealthCB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        ((TextView) findViewById(R.id.tvTitle))
                .setTypeface(FontUtil.getGeorgia());

        // When S Health is unavailable, both the row and its divider are hidden and the checkbox
        // field is left unassigned.
        if (SHealthUtils.isSHealthEnabledAndAvailable()) {
            mSyncWithSHealthCB = (CheckBox) findViewById(R.id.cbSyncWithSHealth);
            mSyncWithSHealthCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    syncWithSHealth(isChecked);
                }
            });
        } else {
            findViewById(R.id.sync_with_shealth_container).setVisibility(View.GONE);
            findViewById(R.id.sync_with_shealth_divider).setVisibility(View.GONE);
        }

        // The profile is fetched on every creation, even if AppContext already holds one; results
        // arrive in onProfileRequestSuccess or onProfileRequestFailure.
        RequestFragment.doRequest(TAG_PROFILE_REQUEST, getSupportFragmentManager(),
                ProfileRequestFragment.newInstance(AppContext.getInstance()
                        .getToken(), true));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Leaves the screen when nobody is logged in, so updateView never runs without a user.
        if (!AppContext.getInstance().isUserLoggedIn()) {
            finish();
        } else {
            AppContext.getInstance().registerProfileListener(this);

            // Changes made while paused were not delivered to this listener, so an already loaded
            // profile is drawn here.
            if (AppContext.getInstance().isProfileInfoLoaded()) {
                updateView();
            }
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume so a paused screen gets no profile callbacks.
        AppContext.getInstance().unregisterProfileListener(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Stops a pending profile request before leaving; a null fragment means no request is
        // outstanding.
        RequestFragment fragment = (RequestFragment) getFragment(TAG_PROFILE_REQUEST);
        if (fragment != null) {
            fragment.stopRequest();
        }

        super.onBackPressed();
    }

    private void updateView() {
        Profile profile = AppContext.getInstance().getProfile();
        ((TextView) findViewById(R.id.tvEmail)).setText(profile.getEmail());
        ((TextView) findViewById(R.id.tvUserName)).setText(profile
                .getUserName());
        ((TextView) findViewById(R.id.tvName)).setText(profile.getFullName());

        // Capitalizes only the first letter using the default locale, e.g. "fEMALE" becomes
        // "Female"; a null or empty gender shows as an empty string.
        String gender = TextUtils.isEmpty(profile.getGender()) ? "" : profile
                .getGender().substring(0, 1)
                .toUpperCase(Locale.getDefault())
                + profile.getGender().substring(1, profile.getGender().length())
                .toLowerCase(Locale.getDefault());
        ((TextView) findViewById(R.id.tvGender)).setText(gender);

        // The picture plate and its divider stay hidden unless the image actually loads; on
        // failure or clear nothing changes.
        final View imagePlate = findViewById(R.id.imagePlate);
        imagePlate.setVisibility(View.GONE);

        final View imagePlateDivider = findViewById(R.id.imagePlateDivider);
        imagePlateDivider.setVisibility(View.GONE);

        final ImageView userPicView = (ImageView) findViewById(R.id.ivUserPic);
        // Loads the large profile image as a bitmap; only onResourceReady touches the views,
        // setting the bitmap and revealing plate and divider.
        Glide.with(this).asBitmap()
                .load(profile.getImageUrl(Profile.ProfileImageSize.BIG))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        userPicView.setImageBitmap(resource);
                        imagePlate.setVisibility(View.VISIBLE);
                        imagePlateDivider.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });

        // The checkbox is set from the stored preference; if that changes its state, the listener
        // writes the same value back.
        if (SHealthUtils.isSHealthEnabledAndAvailable()) {
            mSyncWithSHealthCB.setChecked(SharedPreferencesUtil.isUserAllowedSHealthSync(this));
        }
    }

    private void syncWithSHealth(boolean isChecked) {
        // Only the user's consent flag is stored here; no sync is started by this method.
        SharedPreferencesUtil.setUserAllowedSHealthSync(this, isChecked);
    }

    /**
     * Each edit action shows a new dialog under its own fragment tag.
     */
    public void onEditEmailClicked(View view) {
        new ChangeEmailDialog().show(getSupportFragmentManager(),
                "changeEmailDialog");
    }

    public void onChangePasswordClicked(View view) {
        new ChangePasswordDialog().show(getSupportFragmentManager(),
                "changePasswordDialog");
    }

    public void onEditUsernameClicked(View view) {
        new ChangeUserNameDialog().show(getSupportFragmentManager(),
                "changeUserNameDialog");
    }

    public void onEditPersonalDataClicked(View view) {
        new ChangePersonalDataDialog().show(getSupportFragmentManager(),
                "changePersonalDataDialog");
    }

    public void onDeactivateAccountClicked(View view) {
        new DeactivateAccountDialog().show(getSupportFragmentManager(),
                "deactivateAccountDialog");
    }

    @Override
    public void onUserLoginStatusChanged() {
        // Closes settings as soon as the login status changes to logged out.
        if (!AppContext.getInstance().isUserLoggedIn()) {
            finish();
        }
    }

    @Override
    public void onUserProfileInfoChanged() {
        // Redraws only once profile data is loaded, because updateView reads every field of the
        // profile.
        if (AppContext.getInstance().isProfileInfoLoaded()) {
            updateView();
        }
    }

    @Override
    public void onProfileRequestSuccess(Profile profile) {
        // The view is not updated here directly; the redraw comes through
        // onUserProfileInfoChanged.
        AppContext.getInstance().setProfile(profile);
    }

    @Override
    public void onProfileRequestFailure(Object data) {
        // The message comes from a String or an ErrorResponse; any other failure data leaves it
        // null.
        String message = null;
        if (data instanceof String) {
            message = (String) data;
        } else if (data instanceof ErrorResponse) {
            message = ((ErrorResponse) data).getMessage();
        }

        ErrorDialog errorDialog = ErrorDialog.newInstance(null, message);

        errorDialog.show(getSupportFragmentManager(), "errorDialog");
        // Dismissing the error closes settings, so the screen is never left showing without a
        // loaded profile.
        errorDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
    }
}
