/*
 * Shows a sign-up screen that registers a user either with e-mail and password or, after a social
 * login on the FACEBOOK or GOOGLE_PLUS way, with the social token plus a password typed here. The
 * current way is kept in mSignInUpWay and changed through setSignUpWay, which also switches which
 * input plate is visible. Each network call runs as a request fragment started by
 * RequestFragment.doRequest under a tag, and its result comes back through the listener callbacks
 * below. For credentials the chain is: sign-in, falling back to sign-up on failure, then sign-in
 * again, then a profile request whose result either finishes the screen or asks about SHealth
 * sync. Field validation requests start on focus change and are cancelled on every edit.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.dialogs.NoConnectionDialog;
import com.caldato.baseapp.dialogs.profileDialogs.EmailInputDialog;
import com.caldato.baseapp.fragments.ProfileRequestFragment;
import com.caldato.baseapp.fragments.RequestFragment;
import com.caldato.baseapp.fragments.SignInRequestFragment;
import com.caldato.baseapp.fragments.SignInRequestListener;
import com.caldato.baseapp.fragments.SignInUpWays;
import com.caldato.baseapp.fragments.SignUpRequestFragment;
import com.caldato.baseapp.fragments.SignUpRequestListener;
import com.caldato.baseapp.fragments.ValidateEmailRequestFragment;
import com.caldato.baseapp.fragments.ValidatePasswordRequestFragment;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.shealth.SHealthUtils;
import com.caldato.baseapp.social.GooglePlusSignInUpHelper;
import com.caldato.baseapp.social.SessionStore;
import com.caldato.baseapp.social.Social;
import com.caldato.baseapp.social.SocialLoginListener;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.FontUtil;

/**
 * This Activity provides [Sign Up] screen along with different 'Sign In' ways.
 * <p/>
 * Consumes a number of HTTP requests.
 */
public class SignUpActivity extends BaseFragmentActivity
                                    implements SignInRequestListener,
                                                SignUpRequestListener,
                                                ProfileRequestFragment.ProfileRequestListener,
                                                ValidateEmailRequestFragment.ValidateEmailRequestListener,
                                                ValidatePasswordRequestFragment.ValidatePasswordRequestListener {
    /**
     * Intent extra key for a Serializable SignInUpWays value; onCreate and onNewIntent read it to
     * preselect the way.
     */
    public static final String EXTRA_SIGN_UP_WAY = "EXTRA_SIGN_UP_WAY";

    /**
     * Fragment tags. getFragment on the sign-in and sign-up tags tells signUp whether a request is
     * already running, and the validation tags let the stop methods find a running check and
     * cancel it.
     */
    private static final String TAG_SIGN_IN_REQUEST = "TAG_SIGN_IN_REQUEST",
                                TAG_SIGN_UP_REQUEST = "TAG_SIGN_UP_REQUEST",
                                TAG_VALIDATE_EMAIL_REQUEST = "TAG_VALIDATE_EMAIL_REQUEST",
                                TAG_VALIDATE_PASSWORD_REQUEST = "TAG_VALIDATE_PASSWORD_REQUEST";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String ARG_EMAIL = "ARG_EMAIL",
                                ARG_PASSWORD = "ARG_PASSWORD",
                                ARG_AGREE_TO_TERMS = "ARG_AGREE_TO_TERMS",
                                ARG_EMAIL_ERROR = "ARG_EMAIL_ERROR",
                                ARG_SIGN_UP_WAY = "ARG_SIGN_UP_WAY";
    /**
     * The two input fields. Their listeners and signUp all route styling through
     * updateEditTextState.
     */
    private EditText _etEmail,
                                _etPassword;
    private TextView _tvEmailError,
                                _tvPasswordError;
    private CheckBox _cbTerms;
    private EmailInputDialog mEmailInputDialog;
    /**
     * Starts as CREDENTIALS. onCreate may then replace it, first from the intent extra and then
     * from saved state, so a restored value wins over the extra.
     */
    private SignInUpWays mSignInUpWay = SignInUpWays.CREDENTIALS;
    /**
     * Created at the end of onCreate. onActivityResult offers every result to it before handling
     * sign-in results.
     */
    private GooglePlusSignInUpHelper mGooglePlusSignInUpHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        _etEmail = (EditText) findViewById(R.id.etEmail);
        _etEmail.setTypeface(Typeface.DEFAULT);
        // Any edit cancels a running e-mail check and clears its message. Without this, a reply
        // for the old text could mark the new text as wrong.
        _etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                stopValidatingEmail();
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Runs both when focus is gained and when it is lost. Each time it cancels the previous
        // check and, if the field is not empty, starts a new one with the current text.
        _etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                stopValidatingEmail();

                if (_etEmail.getText().length() > 0) {
                    RequestFragment.doRequest(TAG_VALIDATE_EMAIL_REQUEST,
                            getSupportFragmentManager(),
                            ValidateEmailRequestFragment.newInstance(_etEmail.getText().toString()));
                }
            }
        });

        _etPassword = (EditText) findViewById(R.id.etPassword);
        _etPassword.setTypeface(Typeface.DEFAULT);
        _etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                stopValidatingPassword();
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Same pattern as the e-mail field: cancel any running check, then revalidate non-empty
        // text.
        _etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                stopValidatingPassword();

                if (_etPassword.getText().length() > 0) {
                    RequestFragment.doRequest(TAG_VALIDATE_PASSWORD_REQUEST,
                            getSupportFragmentManager(),
                            ValidatePasswordRequestFragment.newInstance(_etPassword.getText().toString()));
                }
            }
        });
        // Submits on a hardware Enter key or the keyboard's GO action. The null check is needed
        // because soft-keyboard actions can arrive without a KeyEvent. Returning true consumes the
        // action; any other action is left to the default handling.
        _etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView contentView, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    signUp();
                    return true;
                }
                return false;
            }
        });

        // The checkbox must be looked up before setupTermsAndPrivacyPolicy, which sets its text
        // and movement method.
        _cbTerms = (CheckBox)findViewById(R.id.cbTerms);
        setupTermsAndPrivacyPolicy();

        _tvEmailError = (TextView)findViewById(R.id.tvEmailError);
        _tvPasswordError = (TextView)findViewById(R.id.tvPasswordError);

        ((TextView)findViewById(R.id.tvTitle)).setTypeface(FontUtil.getGeorgia());
        ((TextView)findViewById(R.id.tvSignUpWithEdamamAccount)).setTypeface(FontUtil.getGeorgia());
        ((TextView)findViewById(R.id.tvThanksForSigningUp)).setTypeface(FontUtil.getGeorgia());
        ((TextView)findViewById(R.id.tvSetPassword)).setTypeface(FontUtil.getGeorgia());

        // The intent extra is applied first, so a restored way from savedInstanceState below can
        // override it.
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey(EXTRA_SIGN_UP_WAY)) {
            setSignUpWay((SignInUpWays) args.getSerializable(EXTRA_SIGN_UP_WAY));
        }

        // Restoring the texts fires the text watchers, which clear the e-mail error. For that
        // reason the error text is set only after both fields have been filled. The password error
        // is not saved, so it starts cleared.
        if (savedInstanceState != null) {
            _etEmail.setText(savedInstanceState.getString(ARG_EMAIL));
            _etPassword.setText(savedInstanceState.getString(ARG_PASSWORD));
            _cbTerms.setChecked(savedInstanceState.getBoolean(ARG_AGREE_TO_TERMS));
            _tvEmailError.setText(savedInstanceState.getString(ARG_EMAIL_ERROR));

            setSignUpWay((SignInUpWays) savedInstanceState.getSerializable(ARG_SIGN_UP_WAY));
        }

        // On a completed GOOGLE_PLUS login the way is switched and a sign-in request is sent with
        // the helper's user token. Cancel and error are ignored here.
        mGooglePlusSignInUpHelper = new GooglePlusSignInUpHelper(this, new SocialLoginListener() {
            @Override
            public void userLoggedIn() {
                setSignUpWay(SignInUpWays.GOOGLE_PLUS);

                RequestFragment.doRequest(TAG_SIGN_IN_REQUEST,
                        getSupportFragmentManager(),
                        SignInRequestFragment.newInstanceGooglePlus(mGooglePlusSignInUpHelper.getAccountInfo().getUserToken()));
            }

            @Override
            public void userLoginCancel() {
            }

            @Override
            public void userLoginError() {
            }
        });
    }

    /**
     * Saves the field contents, the terms checkbox, the e-mail error text and the current way
     * under the ARG_ keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_EMAIL, _etEmail.getText().toString());
        outState.putString(ARG_PASSWORD, _etPassword.getText().toString());
        outState.putBoolean(ARG_AGREE_TO_TERMS, _cbTerms.isChecked());
        outState.putString(ARG_EMAIL_ERROR, _tvEmailError.getText().toString());
        outState.putSerializable(ARG_SIGN_UP_WAY, mSignInUpWay);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A FACEBOOK way restored from state or an intent is dropped back to CREDENTIALS once the
        // stored session is no longer valid. setSignUpWay refreshes the plates itself, so only the
        // other branch calls updateViewState directly.
        if (mSignInUpWay == SignInUpWays.FACEBOOK
                && !(SessionStore.getFacebook(this).isSessionValid())) {
            setSignUpWay(SignInUpWays.CREDENTIALS);
        } else {
            updateViewState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels in-flight validations while the screen is not in front; this also resets the
        // field styling and clears the error text. The e-mail error is put back, so that
        // onSaveInstanceState keeps it.
        CharSequence emailError = _tvEmailError.getText();
        stopValidatingPassword();
        stopValidatingEmail();
        _tvEmailError.setText(emailError);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The activity may be brought back with a new intent, for example through
        // REORDER_TO_FRONT. Its way extra is applied just as in onCreate.
        Bundle args = intent.getExtras();
        if (args != null && args.containsKey(EXTRA_SIGN_UP_WAY)) {
            setSignUpWay((SignInUpWays) args.getSerializable(EXTRA_SIGN_UP_WAY));
        }

        overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The helper returns true for results it consumed, and then nothing else runs.
        if (mGooglePlusSignInUpHelper.onActivityResult(requestCode, resultCode, data)) return;

        // Handle 'Sign In' Activity.
        if (resultCode == RESULT_OK && requestCode == SignInActivity.CODE_SIGN_IN_STATUS) {
            // Sign in succeeded, so this screen is no longer needed.
            finish();
        } else {
            // Any other result, or a sign-in that did not return RESULT_OK, goes to the base
            // class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Exactly one plate is shown: the e-mail plate for CREDENTIALS, and the info plate for every
     * other way.
     */
    private void updateViewState() {
        findViewById(R.id.email_plate).setVisibility(mSignInUpWay == SignInUpWays.CREDENTIALS
                ? View.VISIBLE
                : View.GONE);
        findViewById(R.id.info_plate).setVisibility(mSignInUpWay != SignInUpWays.CREDENTIALS
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Launches 'Sign In' screen with credentials way.
     *
     * @param v ref.
     */
    public void onSignInClicked(View v) {
        // Opens the sign-in screen for a result. onActivityResult finishes this screen when it
        // reports RESULT_OK with CODE_SIGN_IN_STATUS.
        Intent intent = new Intent(this, SignInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // REORDER_TO_FRONT reuses a running SignInActivity instead of stacking a new one.
        startActivityForResult(intent, SignInActivity.CODE_SIGN_IN_STATUS);
    }

    /**
     * Signs up with a certain way.
     *
     * @param v
     */
    public void onSignUpClicked(View v) {
        signUp();
    }

    /**
     * Nothing is sent unless the terms box is checked. The social ways need only a password. The
     * credentials way needs an e-mail and then a password, and focuses the first empty one with
     * the keyboard shown.
     */
    private void signUp() {
        // Block the call if the request is already enqueued.
        if (getFragment(TAG_SIGN_IN_REQUEST) != null
                || getFragment(TAG_SIGN_UP_REQUEST) != null) {
            return;
        }

        // Restyles both fields before any check, so an empty, unfocused field shows the error
        // style even when the terms box is unchecked.
        updateEditTextState(_etEmail);
        updateEditTextState(_etPassword);

        if (_cbTerms.isChecked()) {
            if (mSignInUpWay == SignInUpWays.FACEBOOK) {
                if (_etPassword.getText().length() == 0) {
                    _etPassword.requestFocus();
                    AppUtils.showKeyboard(_etPassword);
                    return;
                }
                // The FACEBOOK sign-up sends the stored session access token as the identity,
                // together with the typed password.
                RequestFragment.doRequest(TAG_SIGN_UP_REQUEST,
                        getSupportFragmentManager(),
                        SignUpRequestFragment.newInstance(SignInUpWays.FACEBOOK,
                                SessionStore.getFacebook(this).getAccessToken(),
                                _etPassword.getText().toString(),
                                false));
            } else if (mSignInUpWay == SignInUpWays.GOOGLE_PLUS) {
                if (_etPassword.getText().length() == 0) {
                    _etPassword.requestFocus();
                    AppUtils.showKeyboard(_etPassword);
                    return;
                }
                // The GOOGLE_PLUS sign-up sends the helper's user token together with the typed
                // password.
                RequestFragment.doRequest(TAG_SIGN_UP_REQUEST,
                        getSupportFragmentManager(),
                        SignUpRequestFragment.newInstance(SignInUpWays.GOOGLE_PLUS,
                                mGooglePlusSignInUpHelper.getAccountInfo().getUserToken(),
                                _etPassword.getText().toString(),
                                false));
            } else {
                // First of all check email field if it is not empty.
                if (_etEmail.getText().length() == 0) {
                    _etEmail.requestFocus();
                    AppUtils.showKeyboard(_etEmail);
                    return;
                }

                // Check password if it is not empty.
                if (_etPassword.getText().length() == 0) {
                    _etPassword.requestFocus();
                    AppUtils.showKeyboard(_etPassword);
                    return;
                }

                // Credentials go to sign-in first, not sign-up. If that fails and no profile info
                // is loaded, onSignInFailure sends a sign-up request with the same two fields.
                RequestFragment.doRequest(TAG_SIGN_IN_REQUEST,
                        getSupportFragmentManager(),
                        SignInRequestFragment.newInstanceCredentials(_etEmail.getText().toString(),
                                _etPassword.getText().toString()));
            }
        }
    }

    private void setupTermsAndPrivacyPolicy() {
        final String termsText = getString(R.string.terms_label);
        final int termsTextStartPos = termsText.indexOf("Terms");
        final int termsTextEndPos = termsTextStartPos + 5;
        final int privacyPolicyTextStartPos = termsText.indexOf("Privacy Policy");
        final int privacyPolicyTextEndPos = privacyPolicyTextStartPos + 14;

        // Building spannable string with clickable link.
        SpannableString spannableString = new SpannableString(termsText);
        // Clicking the "Terms" range opens an info dialog with the terms page.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    showInfoDialog("www.app.example/about/terms.jsp");
                } catch (Exception e) {
                }
            }
        }, termsTextStartPos, termsTextEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.green)),
                termsTextStartPos, termsTextEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Clicking the "Privacy Policy" range opens an info dialog with the privacy page.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    showInfoDialog("www.app.example/about/privacy.jsp");
                } catch (Exception e) {
                }
            }
        }, privacyPolicyTextStartPos, privacyPolicyTextEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.green)),
                privacyPolicyTextStartPos, privacyPolicyTextEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Enabling handler for the clickable links.
        _cbTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // The movement method set just above is what makes the click spans respond inside the
        // checkbox text.
        _cbTerms.setText(spannableString);
    }

    /**
     * Connects with Facebook and tries to authorize with given credentials.
     *
     * @param v ref.
     */
    public void onConnectWithFacebookClicked(View v) {
        // Logs out first, so login starts a fresh session instead of reusing the previous one.
        final Social social = SessionStore.getFacebook(this);
        try {
            social.logout(this);
            social.login(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new listener is added on each click. Every callback removes it, so each one handles a
        // single login outcome.
        social.addLoginListener(new SocialLoginListener() {

            @Override
            public void userLoggedIn() {
                social.removeLoginListener(this);
                // After a successful login the way becomes FACEBOOK, which shows the info plate,
                // and a sign-in request is sent with the session token.
                setSignUpWay(SignInUpWays.FACEBOOK);
                RequestFragment.doRequest(TAG_SIGN_IN_REQUEST,
                        getSupportFragmentManager(),
                        SignInRequestFragment.newInstanceFacebook(social.getAccessToken()));
            }

            @Override
            public void userLoginError() {
                social.removeLoginListener(this);
                // Shows a short error toast when the device is online, and the no-connection
                // dialog when it is not.
                if (AppUtils.isInternetAvailable(SignUpActivity.this)) {
                    Toast.makeText(SignUpActivity.this, getResources()
                            .getString(R.string.facebook_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    new NoConnectionDialog().show(getSupportFragmentManager(), "noConnectionDialog");
                }
            }

            @Override
            public void userLoginCancel() {
                social.removeLoginListener(this);
            }
        });
    }

    /**
     * Returns password specified at the time of 'Sign Up'.
     *
     * @return string or empty if not set.
     */
    public String getPassword() {
        // Returns "" when the field has not been looked up yet. onSignUpFailure passes this value
        // to the e-mail dialog.
        return _etPassword != null
                ? _etPassword.getText().toString()
                : "";
    }

    /**
     * Connects with G+ and tries to authorize with given credentials.
     *
     * @param v v
     */
    public void onConnectWithGooglePlusClicked(View v) {
        // Clearing the default account makes the next connect start a fresh account choice instead
        // of reusing the last one.
        mGooglePlusSignInUpHelper.clearDefaultAccount();
        mGooglePlusSignInUpHelper.connect();
    }

    /**
     * Called from the text watcher, the focus listener and onPause. It cancels a running check,
     * restyles the field and clears the message; an empty, unfocused field therefore ends up in
     * error style.
     */
    private void stopValidatingEmail() {
        ValidateEmailRequestFragment f = (ValidateEmailRequestFragment)getFragment(TAG_VALIDATE_EMAIL_REQUEST);
        if (f != null) {
            f.stopRequest();
        }
        updateEditTextState(_etEmail);
        _tvEmailError.setText(null);
    }

    /**
     * Same as the e-mail version, but also hides the password error view, because
     * onValidatePasswordSuccess makes it visible.
     */
    private void stopValidatingPassword() {
        ValidatePasswordRequestFragment f = (ValidatePasswordRequestFragment)getFragment(TAG_VALIDATE_PASSWORD_REQUEST);
        if (f != null) {
            f.stopRequest();
        }
        updateEditTextState(_etPassword);
        _tvPasswordError.setText(null);
        _tvPasswordError.setVisibility(View.GONE);
    }

    /**
     * Applies new 'Sign In'/'Sign Up' way to UI.
     *
     * @param way selected way.
     */
    public void setSignUpWay(SignInUpWays way) {
        // Changes both the stored way and the plates. Assigning mSignInUpWay directly would leave
        // the wrong plate on screen.
        mSignInUpWay = way;
        updateViewState();
    }

    @Override
    public void onSignUpSuccess(final Profile profile) {
        // Stores the new profile, then signs in with the same identity that was used for sign-up:
        // the session token, the helper token, or the typed e-mail and password.
        AppContext.getInstance().setProfile(profile);
        if (mSignInUpWay == SignInUpWays.FACEBOOK) {
            // Proceed with sign in request.
            RequestFragment.doRequest(TAG_SIGN_IN_REQUEST,
                    getSupportFragmentManager(),
                    SignInRequestFragment.newInstanceFacebook(SessionStore.getFacebook(this).getAccessToken()));
        } else if (mSignInUpWay == SignInUpWays.GOOGLE_PLUS) {
            RequestFragment.doRequest(TAG_SIGN_IN_REQUEST,
                    getSupportFragmentManager(),
                    SignInRequestFragment
                            .newInstanceGooglePlus(mGooglePlusSignInUpHelper.getAccountInfo().getUserToken()));
        } else {
            // Proceed with sign in request.
            RequestFragment.doRequest(TAG_SIGN_IN_REQUEST,
                    getSupportFragmentManager(),
                    SignInRequestFragment
                            .newInstanceCredentials(_etEmail.getText().toString(),
                                    _etPassword.getText().toString()));
        }
    }

    @Override
    public void onSignUpFailure(final Object error) {
        // A String error gives only a description. An ErrorResponse gives a message and a code.
        // Any other type leaves both null, so the error dialog gets a null description.
        String description = null, error_code = null;
        if (error instanceof String) {
            description = (String)error;
        } else if (error instanceof ErrorResponse) {
            description = ((ErrorResponse)error).getMessage();
            error_code = ((ErrorResponse)error).getError();

            Log.d("TAG", "FB login fail " + error_code +" | "+ mSignInUpWay);
        }


        // Dismisses the e-mail dialog from an earlier failure, so a new failure does not leave a
        // second one open. The state-loss variant also works after the state has been saved.
        if (mEmailInputDialog != null) {
            // Dismiss a previously shown email dialog.
            mEmailInputDialog.dismissAllowingStateLoss();
        }

        Log.d("TAG", "SignUpActivity onSignUpFailure() "+description+" | "+error_code);

        // If it is Facebook error, and it is missing email.
        if (mSignInUpWay == SignInUpWays.FACEBOOK && "err_missing_email".equals(error_code)) {
            // Show dialog form here.
            mEmailInputDialog = new EmailInputDialog();
            // A FACEBOOK sign-up that fails with the "err_missing_email" code opens the e-mail
            // dialog instead of the error dialog.
            mEmailInputDialog.show(getSupportFragmentManager(), "emailInputDialog");
            // Hands the dialog the password typed on this screen. The dialog is already shown at
            // this point.
            mEmailInputDialog.setPassword(getPassword());
        } else {
            // Every other failure shows the generic error dialog with whatever description was
            // found.
            ErrorDialog.newInstance(null, description).show(getSupportFragmentManager(), "errorDialog");
        }
    }

    @Override
    public void onSignInSuccess(final String token, final long expirationTime, final boolean profileReactivated) {
        // Stores the token and its expiry in AppContext, then requests the profile. That request
        // is started without a tag, so signUp's in-flight check does not see it.
        Log.d("TAG", "SignUpActivity onSignInSuccess() "+profileReactivated);
        // Storing the signed-in user.
        AppContext.getInstance().userDidLoggedIn(token, expirationTime, profileReactivated);

        RequestFragment.doRequest(getSupportFragmentManager(),
                ProfileRequestFragment.newInstance(token, true));
        // The result is set now, so a caller receives RESULT_OK when this screen later finishes
        // after the profile step.
        setResult(RESULT_OK);
    }

    @Override
    public void onSignInFailure(final Object error) {
        Log.d("TAG", "SignUpActivity onSignInFailure() "+error);
        // Handle authorization error.
        if (AppContext.getInstance().isProfileInfoLoaded()) {
            String description = error instanceof String
                    ? (String)error
                    : error instanceof ErrorResponse
                        ? ((ErrorResponse)error).getMessage()
                        : null;
            ErrorDialog dialog = ErrorDialog.newInstance(null, description);
            dialog.show(getSupportFragmentManager(), "errorDialog");
            // The dismiss listener is attached after show(). Closing the dialog in any way ends
            // the screen.
            dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    finish();
                }
            });
        } else if (mSignInUpWay == SignInUpWays.CREDENTIALS) {
            RequestFragment.doRequest(TAG_SIGN_UP_REQUEST,
                    getSupportFragmentManager(),
                    SignUpRequestFragment.newInstance(SignInUpWays.CREDENTIALS,
                            _etEmail.getText().toString(),
                            _etPassword.getText().toString(),
                            false));
        }
    }

    @Override
    public void onProfileRequestSuccess(final Profile profile) {
        // Stores the fetched profile. Then the screen either asks about SHealth sync, when it is
        // enabled and available, or finishes.
        AppContext.getInstance().setProfile(profile);
        if (SHealthUtils.isSHealthEnabledAndAvailable()) {
            SHealthUtils.askToEnableSHealthSync(this);
        } else {
            finish();
        }
    }

    @Override
    public void onProfileRequestFailure(final Object error) {
        // A failed profile fetch takes the same SHealth or finish path, but stores nothing.
        if (SHealthUtils.isSHealthEnabledAndAvailable()) {
            SHealthUtils.askToEnableSHealthSync(this);
        } else {
            finish();
        }
    }

    @Override
    public void onValidateEmailSuccess(String error) {
        // An empty string means the server accepted the address. Any other text is the message,
        // shown under the field with the error styling.
        if (error.length() != 0) {
            _etEmail.setBackgroundResource(R.drawable.input_error);
            _etEmail.setHintTextColor(getResources().getColor(R.color.orange));
            _tvEmailError.setText(error);
        }
    }

    /**
     * A failed validation request leaves the field and its message unchanged.
     */
    @Override
    public void onValidateEmailFailure(Object error) {
        // Do nothing.
    }

    @Override
    public void onValidatePasswordSuccess(String error) {
        // Same rule as the e-mail check, and it also makes the password error view visible.
        if (error.length() != 0) {
            _etPassword.setBackgroundResource(R.drawable.input_error);
            _etPassword.setHintTextColor(getResources().getColor(R.color.orange));
            _tvPasswordError.setText(error);
            _tvPasswordError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onValidatePasswordFailure(Object error) {
        // Do nothing.
    }

    /**
     * A field counts as fine while it has text or focus. For example, tapping Sign up with the
     * e-mail empty and focus in the password box turns only the e-mail field orange, even if the
     * password is also empty.
     */
    private void updateEditTextState(EditText v) {
        if (v.getText().length() > 0 || v.hasFocus()) {
            v.setBackgroundResource(R.drawable.input);
            v.setHintTextColor(getResources().getColor(R.color.grey_light));
        } else {
            v.setBackgroundResource(R.drawable.input_error);
            v.setHintTextColor(getResources().getColor(R.color.orange));
        }
    }
}
