/*
 * Runs the app's startup sequence. On creation it records any campaign referrer from the launching
 * URI, then starts a request for freshly picked content through a request fragment. Whether that
 * request reports a result or an error, a logged-in user moves on to a profile request and anyone
 * else goes straight to the home screen. The profile callbacks store the profile and then choose
 * between the S Health sync screen and the home screen, finishing this activity on the way.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.caldato.baseapp.fragments.FreshlyPickedRequestFragment;
import com.caldato.baseapp.fragments.ProfileRequestFragment;
import com.caldato.baseapp.fragments.RequestFragment;
import com.caldato.baseapp.fragments.SearchRequestListener;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.shealth.SHealthUtils;
import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.SearchModel;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseFragmentActivity implements SearchRequestListener, ProfileRequestFragment.ProfileRequestListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        trackCampaign();
        loadFreshlyPicked();
    }

    private void trackCampaign() {
        Uri data = getIntent().getData();
        // Only a launching URI that carries a referrer query parameter is forwarded to the
        // analytics tracker; intents with no data, or without that parameter, are ignored.
        if (data != null && data.getQueryParameter("referrer") != null) {
            GoogleAnalyticsHelper.getTracker().setReferrer(data.getQueryParameter("referrer"));
        }
    }

    private void loadFreshlyPicked() {
        // This activity implements SearchRequestListener, and the two callbacks below continue
        // startup once a result or an error is delivered.
        RequestFragment.doRequest(getSupportFragmentManager(),
                FreshlyPickedRequestFragment.newInstance());
    }

    @Override
    public void searchResult(SearchModel search, PageModel page) {
        // The search and page data are not used here; a result only moves startup on to the
        // profile step or to home.
        if (AppContext.getInstance().isUserLoggedIn()) {
            RequestFragment.doRequest(getSupportFragmentManager(),
                    ProfileRequestFragment.newInstance(AppContext.getInstance().getToken(), false));
        } else {
            gotoHomeScreen();
        }
    }

    @Override
    public void searchError(Object error) {
        // An error is handled exactly like a result, so a failed content load does not stop
        // startup.
        if (AppContext.getInstance().isUserLoggedIn()) {
            RequestFragment.doRequest(getSupportFragmentManager(),
                    ProfileRequestFragment.newInstance(AppContext.getInstance().getToken(), false));
        } else {
            gotoHomeScreen();
        }
    }

    private void gotoHomeScreen() {
        // The splash finishes before HomeActivity starts, so back from home does not return to it;
        // the fade animations replace the default transition.
        finish();
        android.content.Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_show, R.anim.fade_hide);
    }

    @Override
    public void onProfileRequestSuccess(Profile profile) {
        AppContext.getInstance().setProfile(profile);
        // Sync is offered only when S Health is enabled and available, the user has allowed
        // syncing, and the last profile sync is over seven days old. For example, a last sync 8
        // days ago shows the sync screen, while 6 days ago goes home.
        if (SHealthUtils.isSHealthEnabledAndAvailable() && SharedPreferencesUtil.isUserAllowedSHealthSync(this)
                && ((SharedPreferencesUtil.getLastSyncTimeWithSHealthProfile(this) + TimeUnit.DAYS.toMillis(7)) < System.currentTimeMillis())) {
            // Finishing first lets the sync screen take the splash's place instead of the home
            // screen.
            finish();
            SHealthUtils.showSyncWithSHealthProfile(this);
            overridePendingTransition(R.anim.fade_show, R.anim.fade_hide);
        } else {
            gotoHomeScreen();
        }
    }

    @Override
    public void onProfileRequestFailure(Object error) {
        // A failed profile request still leads home, with no profile stored.
        gotoHomeScreen();
    }
}
