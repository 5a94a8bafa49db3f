/*
 * Base for the app's screens. It hides the title bar, locks phones to portrait, starts analytics
 * and push handling, and applies custom transition animations to every start, finish and back
 * press. It also links the activity to the single sign-on session from SessionStore.getFacebook.
 * The activity is registered as the session's start listener from onStart to onStop, so the
 * session can launch sign-on through onStartSingleSignOn. That launch uses SSO_CODE, and its
 * result, or a "service disabled" answer when no app can handle it, goes back to the session.
 * isActive reports whether the activity is between onResume and onPause.
 */
package com.caldato.baseapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldato.baseapp.dialogs.InfoDialog;
import com.caldato.baseapp.dialogs.MenuDialog;
import com.caldato.baseapp.social.SSOStartListener;
import com.caldato.baseapp.social.SessionStore;
import com.caldato.baseapp.utils.DisplayUtil;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;
import com.pushwoosh.fragment.PushEventListener;
import com.pushwoosh.fragment.PushFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class BaseFragmentActivity extends FragmentActivity implements SSOStartListener, PushEventListener {
    /**
     * Request code that marks sign-on launches in both startActivityForResult and
     * onActivityResult.
     */
    private static final int SSO_CODE = 555;
    private boolean _isActive;
    /**
     * Makes sure the listener is added once per start and removed once per stop.
     */
    private boolean _isSSOStartListenerAdded;
    /**
     * Created lazily and reused; the isAdded check keeps a second show from being called while it
     * is already shown.
     */
    private MenuDialog _menuDialog;

    public void onMenuPressed(View v) {
        if (this._menuDialog == null) {
            this._menuDialog = new MenuDialog();
        }
        if (!this._menuDialog.isAdded()) {
            this._menuDialog.show(getSupportFragmentManager(), "menuDialog");
        }
    }

    public void onNavBarBackPressed(View v) {
        onBackPressed();
    }

    /**
     * A new dialog is created for each call.
     */
    public void showInfoDialog(String info) {
        InfoDialog infoDialog = InfoDialog.newInstance(info);
        infoDialog.show(getSupportFragmentManager(), "infoDialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for SSO_CODE go to the SSO session; everything else goes to
        // super.
        if (resultCode == RESULT_OK && requestCode == SSO_CODE) {
            SessionStore.getFacebook(this).onSSOResult(this, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
            // The transition is applied only after a successful start; an exception skips it.
            overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
        } catch (ActivityNotFoundException e) {
            // Only a sign-on start answers its session with "service disabled". Any other start
            // that no app handles does nothing, as its callers expect no exception.
            if (requestCode != SSO_CODE) {
                return;
            }
            // A bare intent carrying service_disabled=true is passed to the session as the sign-on
            // result.
            Intent intentError = new Intent();
            intentError.putExtra("service_disabled", true);
            SessionStore.getFacebook(this).onSSOResult(this, intentError);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        // Unlike startActivityForResult, no ActivityNotFoundException is caught here.
        super.startActivityFromFragment(fragment, intent, requestCode);
        overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_back_show, R.anim.activity_back_hide);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_back_show, R.anim.activity_back_hide);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before setContentView, because window features must
        // be requested first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!DisplayUtil.isTabletDevice(this)) {
            // Tablets keep their default orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Analytics and push setup run on every creation, including recreation after a
        // configuration change.
        GoogleAnalyticsHelper.onActivityCreate(this);
        PushFragment.init(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards intents delivered to an existing instance to the push library.
        PushFragment.onNewIntent(this, intent);
    }

    protected Fragment getFragment(String tag) {
        // Returns null if no fragment has this tag.
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public boolean isActive() {
        return this._isActive;
    }

    /**
     * Logs the Base64 SHA-1 digest of each signing certificate.
     */
    private void printHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("hash key", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this._isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this._isActive = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.onActivityStart(this);
        if (!this._isSSOStartListenerAdded) {
            SessionStore.getFacebook(this).addSSOStartListener(this);
            this._isSSOStartListenerAdded = true;
        }
    }

    @Override
    public void onStop() {
        // The listener is removed before the analytics stop and super.onStop.
        if (this._isSSOStartListenerAdded) {
            SessionStore.getFacebook(this).removeSSOStartListener(this);
            this._isSSOStartListenerAdded = false;
        }
        GoogleAnalyticsHelper.onActivityStop(this);
        super.onStop();
    }

    @Override
    public void onStartSingleSignOn(Intent intent) {
        // Goes through the overridden startActivityForResult, so a missing handler is reported to
        // the session as service disabled.
        startActivityForResult(intent, SSO_CODE);
    }

    /**
     * The push callbacks do nothing here; subclasses can override the ones they need.
     */
    @Override
    public void doOnUnregistered(String regId) {
    }

    @Override
    public void doOnUnregisteredError(String errorId) {
    }

    @Override
    public void doOnRegistered(String regId) {
    }

    @Override
    public void doOnRegisteredError(String errorId) {
    }

    @Override
    public void doOnMessageReceive(String message) {
    }
}
