/*
 * Signs the user in with email and password, Facebook or Google+, each path ending in a
 * SignInRequestFragment started under TAG_SIGN_IN_REQUEST. On success the login is recorded in
 * AppContext and a profile request follows; both profile callbacks either ask about S Health sync
 * or finish. mSignInWay records which path is in flight, so onSignInFailure can send a 401 from a
 * social sign-in to SignUpActivity; after any handled failure it is reset to CREDENTIALS. Field
 * text and the sign-in way survive recreation through the saved instance state. SignUpActivity is
 * started for result, and RESULT_OK from it closes this screen too.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.dialogs.profileDialogs.ForgotPasswordDialog;
import com.caldato.baseapp.fragments.ProfileRequestFragment;
import com.caldato.baseapp.fragments.RequestFragment;
import com.caldato.baseapp.fragments.SignInRequestFragment;
import com.caldato.baseapp.fragments.SignInRequestListener;
import com.caldato.baseapp.fragments.SignInUpWays;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.shealth.SHealthUtils;
import com.caldato.baseapp.social.GooglePlusSignInUpHelper;
import com.caldato.baseapp.social.SessionStore;
import com.caldato.baseapp.social.Social;
import com.caldato.baseapp.social.SocialLoginListener;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.FontUtil;

public class SignInActivity extends BaseFragmentActivity implements
        SignInRequestListener, View.OnFocusChangeListener,
        ProfileRequestFragment.ProfileRequestListener {
    /**
     * Besides starting requests, signIn checks this tag to refuse a second credentials request
     * while one is pending.
     */
    private static final String TAG_SIGN_IN_REQUEST = "TAG_SIGN_IN_REQUEST";
    /**
     * Keys under which onSaveInstanceState stores the form and sign-in way, read back in onCreate.
     */
    private static final String ARG_EMAIL_STRING = "ARG_EMAIL";
    private static final String ARG_PASSWORD_STRING = "ARG_PASSWORD";
    private static final String ARG_SIGN_IN_WAY = "ARG_SIGN_IN_WAY";

    /**
     * Request code for SignUpActivity; a RESULT_OK returned with it finishes this activity in
     * onActivityResult.
     */
    public static final int CODE_SIGN_IN_STATUS = 123;

    private EditText mEtEmail;
    private EditText mEtPassword;
    /**
     * Null until an attempt starts or state is restored; read in onStart, onSaveInstanceState and
     * onSignInFailure.
     */
    private SignInUpWays mSignInWay;
    private GooglePlusSignInUpHelper mGooglePlusSignInUpHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);

        mEtEmail = (EditText) findViewById(R.id.etEmail);
        mEtEmail.setOnFocusChangeListener(this);
        mEtEmail.setTypeface(Typeface.DEFAULT);
        mEtPassword = (EditText) findViewById(R.id.etPassword);
        mEtPassword.setOnFocusChangeListener(this);
        mEtPassword.setTypeface(Typeface.DEFAULT);
        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Either the Enter key or the IME Go action submits; any other action returns
                // false so the default editor handling runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    signIn();
                    return true;
                } else {
                    return false;
                }
            }
        });

        ((TextView) findViewById(R.id.tvTitle))
                .setTypeface(FontUtil.getGeorgia());
        ((TextView) findViewById(R.id.tvSignInWithEdamamAccount))
                .setTypeface(FontUtil.getGeorgia());

        // Restores email, password and sign-in way after recreation, matching what
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            mEtEmail.setText(savedInstanceState.getString(ARG_EMAIL_STRING));
            mEtPassword.setText(savedInstanceState
                    .getString(ARG_PASSWORD_STRING));
            setSignInWay((SignInUpWays) savedInstanceState
                    .getSerializable(ARG_SIGN_IN_WAY));
        }

        // When the Google+ helper reports a login, the way is recorded and its account user token
        // is sent as a sign-in request; error and cancel are ignored.
        mGooglePlusSignInUpHelper = new GooglePlusSignInUpHelper(this, new SocialLoginListener() {
            @Override
            public void userLoggedIn() {
                setSignInWay(SignInUpWays.GOOGLE_PLUS);
                RequestFragment requestFragment = SignInRequestFragment.newInstanceGooglePlus(mGooglePlusSignInUpHelper.getAccountInfo().getUserToken());
                RequestFragment.doRequest(TAG_SIGN_IN_REQUEST, getSupportFragmentManager(),
                        requestFragment);
            }

            @Override
            public void userLoginError() {

            }

            @Override
            public void userLoginCancel() {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // A restored FACEBOOK way with an invalid session falls back to CREDENTIALS, so a later
        // failure is not routed to sign-up.
        if (getSignInWay() == SignInUpWays.FACEBOOK) {
            if (!SessionStore.getFacebook(this).isSessionValid()) {
                setSignInWay(SignInUpWays.CREDENTIALS);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_EMAIL_STRING, mEtEmail.getText().toString());
        outState.putString(ARG_PASSWORD_STRING, mEtPassword.getText()
                .toString());
        // The sign-in way is stored as Serializable and cast back to SignInUpWays in onCreate.
        outState.putSerializable(ARG_SIGN_IN_WAY, getSignInWay());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google+ helper gets first chance at every result; then a successful sign-up closes
        // this screen; anything else goes to super.
        if (mGooglePlusSignInUpHelper.onActivityResult(requestCode, resultCode, data)) {
            return;

        } else if (resultCode == RESULT_OK && requestCode == CODE_SIGN_IN_STATUS) {
            finish();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onForgotPasswordClicked(View view) {
        new ForgotPasswordDialog().show(getSupportFragmentManager(),
                "forgotPasswordDialog");
    }

    public void onSignInClicked(View view) {
        signIn();
    }

    private void signIn() {
        // A pending sign-in fragment means a request is in flight, so repeated taps or Enter
        // presses do nothing.
        if (getFragment(TAG_SIGN_IN_REQUEST) != null) {
            return;
        }

        // Set before validation, so a later failure uses the plain error dialog path.
        setSignInWay(SignInUpWays.CREDENTIALS);

        // Marks empty, unfocused fields with the error background and orange hint.
        updateEditTextState(mEtEmail);
        updateEditTextState(mEtPassword);

        // Email is checked before password; the request is sent only when both are non-empty, with
        // no format check.
        if (mEtEmail.getText().length() == 0) {
            mEtEmail.requestFocus();
            AppUtils.showKeyboard(mEtEmail);

        } else if (mEtPassword.getText().length() == 0) {
            mEtPassword.requestFocus();
            AppUtils.showKeyboard(mEtPassword);

        } else {
            RequestFragment requestFragment = SignInRequestFragment
                    .newInstanceCredentials(mEtEmail.getText().toString(),
                            mEtPassword.getText().toString());
            RequestFragment.doRequest(TAG_SIGN_IN_REQUEST,
                    getSupportFragmentManager(), requestFragment);
        }
    }

    public void onSignUpClicked(View view) {
        Intent intent = new Intent(this, SignUpActivity.class);
        // REORDER_TO_FRONT brings an existing SignUpActivity in the task forward instead of
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, CODE_SIGN_IN_STATUS);
    }

    public void onLoginWithFacebookClicked(View view) {
        // Logs out before logging in, catching and printing any exception, and adds the listener
        // after login returns; each callback removes the listener so it fires only once.
        final Social social = SessionStore.getFacebook(this);

        try {
            social.logout(this);
            social.login(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        social.addLoginListener(new SocialLoginListener() {

            @Override
            public void userLoggedIn() {
                social.removeLoginListener(this);

                setSignInWay(SignInUpWays.FACEBOOK);
                RequestFragment requestFragment = SignInRequestFragment
                        .newInstanceFacebook(social.getAccessToken());
                RequestFragment.doRequest(TAG_SIGN_IN_REQUEST,
                        getSupportFragmentManager(), requestFragment);
            }

            @Override
            public void userLoginError() {
                social.removeLoginListener(this);

                // A Facebook error shows a toast when the network is up, otherwise the
                // no-connection dialog.
                if (AppUtils.isInternetAvailable(SignInActivity.this)) {
                    Toast.makeText(
                            SignInActivity.this,
                            getResources()
                                    .getString(R.string.facebook_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    new NoConnectionDialog().show(getSupportFragmentManager(),
                            "noConnectionDialog");
                }
            }

            @Override
            public void userLoginCancel() {
                social.removeLoginListener(this);
            }
        });
    }

    public void onLoginWithGooglePlusClicked(View view) {
        // Clears the stored account before connecting; success reaches the userLoggedIn callback
        // built in onCreate.
        mGooglePlusSignInUpHelper.clearDefaultAccount();
        mGooglePlusSignInUpHelper.connect();
    }

    @Override
    public void onSignInSuccess(String accessToken, long expirationTime,
                                boolean profileReactivated) {
        // Stores token, expiry and reactivation flag in AppContext, then fetches the profile with
        // the new token; the activity stays open until a profile callback runs.
        AppContext.getInstance().userDidLoggedIn(accessToken, expirationTime, profileReactivated);
        RequestFragment.doRequest(getSupportFragmentManager(),
                ProfileRequestFragment.newInstance(accessToken, true));

        // RESULT_OK tells the caller the login succeeded, even though finishing waits for the
        // profile request.
        setResult(RESULT_OK);
    }

    @Override
    public void onSignInFailure(Object data) {
        String message = null;

        if (data instanceof String) {
            message = (String) data;

        } else if (data instanceof ErrorResponse) {
            // A 401 on a Facebook or Google+ attempt opens SignUpActivity with the way in
            // EXTRA_SIGN_UP_WAY and shows no error; a credentials 401 falls through to the error
            // dialog with its message.
            if (getSignInWay() != SignInUpWays.CREDENTIALS
                    && ((ErrorResponse) data).getCode() == 401) {
                Intent intent = new Intent(this, SignUpActivity.class);
                intent.putExtra("EXTRA_SIGN_UP_WAY",
                        getSignInWay());
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, CODE_SIGN_IN_STATUS);
                setSignInWay(SignInUpWays.CREDENTIALS);

                return;
            }

            message = ((ErrorResponse) data).getMessage();
        }

        // Any other failure resets the way, so the next attempt starts from credentials.
        if (getSignInWay() != SignInUpWays.CREDENTIALS) {
            setSignInWay(SignInUpWays.CREDENTIALS);
        }

        // The message may be null when the failure data is neither a String nor an ErrorResponse.
        ErrorDialog.newInstance(null, message).show(
                getSupportFragmentManager(), "errorDialog");
    }

    @Override
    public void onProfileRequestSuccess(Profile profile) {
        AppContext.getInstance().setProfile(profile);

        // With S Health available the user is asked about sync; otherwise sign-in finishes here.
        if (SHealthUtils.isSHealthEnabledAndAvailable()) {
            SHealthUtils.askToEnableSHealthSync(this);
        } else {
            finish();
        }
    }

    @Override
    public void onProfileRequestFailure(Object data) {
        // doesn't matter if we were not able to retrieve profile

        if (SHealthUtils.isSHealthEnabledAndAvailable()) {
            // Same outcome as success, so a failed profile fetch never keeps the user on the
            // sign-in screen.
            SHealthUtils.askToEnableSHealthSync(this);
        } else {
            finish();
        }
    }

    /**
     * Holds only the path of the current or last attempt; setting it starts nothing.
     */
    public SignInUpWays getSignInWay() {
        return mSignInWay;
    }

    public void setSignInWay(SignInUpWays signInWay) {
        this.mSignInWay = signInWay;
    }

    private void updateEditTextState(EditText et) {
        // Normal style when the field has text or focus, error style only when it is empty and
        // unfocused, so the field being typed into never shows as an error.
        if (et.getText().length() > 0 || et.hasFocus()) {
            et.setBackgroundResource(R.drawable.input);
            et.setHintTextColor(getResources().getColor(R.color.grey_light));

        } else {
            et.setBackgroundResource(R.drawable.input_error);
            et.setHintTextColor(getResources().getColor(R.color.orange));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Re-checks a field whenever it gains or loses focus, so leaving an empty field marks it
        // at once.
        if (v instanceof EditText) {
            updateEditTextState((EditText) v);
        }
    }
}
