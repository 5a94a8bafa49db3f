/*
 * Drives the sign-in, sign-up, Facebook and Google, menu, settings and refused-token screens
 * through Robolectric. Each test types into fields, calls click handlers directly and then waits
 * with TestUtil.waitFor until a screen finishes, a dialog shows or a view changes. Every screen is
 * built through start, which records its controller in mStarted; tearDown then takes each one down
 * and signs out, so the next test starts signed out. Provider sign-ins are answered by provider,
 * which checks the intent the screen started for a result and feeds back an access_token extra.
 * Dialogs are reached by fragment tag through fragment and dialog, and menu groups through the
 * MenuAdapter with group and clickGroup.
 */
package com.caldato.baseapp;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.caldato.baseapp.adapters.MenuAdapter;
import com.caldato.baseapp.dialogs.InfoDialog;
import com.caldato.baseapp.fragments.SignInUpWays;
import com.caldato.baseapp.http.impl.AccountManagement.SignInRequests.SignInViaCredentialsRequest;
import com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests.SignUpViaFacebookRequest;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.caldato.baseapp.TestUtil.PASSWORD;
import static com.caldato.baseapp.TestUtil.newAccount;
import static com.caldato.baseapp.TestUtil.send;
import static com.caldato.baseapp.TestUtil.signIn;
import static com.caldato.baseapp.TestUtil.text;
import static com.caldato.baseapp.TestUtil.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The account screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Controllers from start, in the order they were built; tests use index 0 to recreate or pause
     * the first screen, and tearDown walks the whole list.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<>();

    /** Stops the screens, so that none stays registered with AppContext or the Facebook session, and signs out. */
    @After
    public void tearDown() {
        // A resumed controller is stepped down pause, then stop, then destroy, the reverse of what
        // setup ran.
        for (ActivityController<?> controller : mStarted) {
            controller.pause().stop().destroy();
        }
        // Runs after all screens are gone and clears whatever session the test left, since several
        // tests begin by asserting that nobody is signed in.
        AppContext.getInstance().logoutUser();
    }

    // ---- sign in with e-mail and password ----

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        // The fresh account's password is PASSWORD, which is what the sign-in fields are given
        // below.
        String email = newAccount();
        final SignInActivity activity = start(SignInActivity.class, null);
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(PASSWORD);
        // The handler is called with a null View; the inputs come from the EditTexts filled in
        // above.
        activity.onSignInClicked(null);
        // A finishing sign-in screen is what success looks like here; the asserts then check the
        // session and profile it left in AppContext.
        TestUtil.waitFor(activity::isFinishing);
        assertTrue(AppContext.getInstance().isUserLoggedIn());
        assertEquals(email, AppContext.getInstance().getProfile().getEmail());
    }

    @Test
    public void signInProgressFollowsRecreatedScreen() throws Exception {
        // Same sign-in as above, but the screen is rebuilt while the request is still running.
        String email = newAccount();
        SignInActivity activity = start(SignInActivity.class, null);
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(PASSWORD);
        activity.onSignInClicked(null);
        // Commits the fragment work the click queued, so the request is attached to the fragment
        // manager before the screen is torn down and rebuilt.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Recreates the first started controller, the sign-in screen, and takes the new instance
        // it now holds.
        final Activity again = (Activity) mStarted.get(0).recreate().get();
        // The latest dialog's context wraps the rebuilt activity, so the progress dialog was moved
        // onto the new screen rather than left on the destroyed one.
        assertSame(again, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        // The rebuilt instance, not the old one, is the one the finished request closes.
        TestUtil.waitFor(again::isFinishing);
        assertTrue(AppContext.getInstance().isUserLoggedIn());
    }

    @Test
    public void signInMarksEmptyFieldsAndShowsWrongPassword() throws Exception {
        String email = newAccount();
        SignInActivity activity = start(SignInActivity.class, null);
        EditText etEmail = (EditText) activity.findViewById(R.id.etEmail);
        EditText etPassword = (EditText) activity.findViewById(R.id.etPassword);
        // Both fields are still empty here; idle drains the main looper so the marking is applied
        // before the checks.
        activity.onSignInClicked(null);
        idle();
        // An empty password is marked by turning its hint orange.
        assertEquals(activity.getResources().getColor(R.color.orange), etPassword.getCurrentHintTextColor());
        // No request fragment was added, so an incomplete form sends nothing.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_SIGN_IN_REQUEST"));

        etEmail.setText(email);
        etPassword.setText("wrong-one");
        activity.onSignInClicked(null);
        // A wrong password brings up the tagged error dialog, and its message view carries the
        // unauthorized text.
        TextView message = (TextView) dialog(activity, "errorDialog").findViewById(R.id.message_text);
        assertEquals(activity.getString(R.string.err_unauthorized), message.getText().toString());
        assertFalse(AppContext.getInstance().isUserLoggedIn());
        // After a failed sign-in the screen stays open and nobody is signed in.
        assertFalse(activity.isFinishing());
        // Its "sign-up" word leads to the sign-up screen.
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        // The span starts the sign-up screen for a result, so the intent is read from the
        // for-result queue.
        assertEquals(SignUpActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void forgotPasswordSendsResetInstructions() throws Exception {
        String email = newAccount();
        SignInActivity activity = start(SignInActivity.class, null);
        // The forgot-password dialog is shown by tag; its submit sends the reset for the typed
        // address.
        activity.onForgotPasswordClicked(null);
        final View view = dialog(activity, "forgotPasswordDialog");
        ((EditText) view.findViewById(R.id.etEmail)).setText(email);
        view.findViewById(R.id.btnSubmit).performClick();
        // The text plate becomes visible once the server has answered.
        TestUtil.waitFor(() -> view.findViewById(R.id.text_plate).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.instructions_sent_to), text(view, R.id.tvInstructionSent));
        assertEquals(email, text(view, R.id.tvEmailSentTo));
        // Back in front, the request that finished is not sent again.
        mStarted.get(0).pause().resume();
        // After pause and resume the loader is still INVISIBLE, so resuming did not start the
        // finished request again.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.loader).getVisibility());
    }

    // ---- sign up with e-mail and password ----

    @Test
    public void signUpWithEmailChecksFieldsLiveAndNeedsTerms() throws Exception {
        // This account's address is the one the live check should report as taken.
        String taken = newAccount();
        final SignUpActivity activity = start(SignUpActivity.class, null);
        final EditText etEmail = (EditText) activity.findViewById(R.id.etEmail);
        final EditText etPassword = (EditText) activity.findViewById(R.id.etPassword);
        final TextView emailError = (TextView) activity.findViewById(R.id.tvEmailError);
        final TextView passwordError = (TextView) activity.findViewById(R.id.tvPasswordError);

        // Moving focus from the e-mail field to the password field triggers the e-mail check,
        // which asks the server and fills tvEmailError.
        etEmail.requestFocus();
        etEmail.setText(taken);
        etPassword.requestFocus();
        TestUtil.waitFor(() -> emailError.getText().length() > 0);
        assertEquals(activity.getString(R.string.email_taken_err), emailError.getText().toString());

        // "abc" has three characters; moving focus away makes the short-password error visible.
        etPassword.setText("abc");
        etEmail.requestFocus();
        TestUtil.waitFor(() -> passwordError.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.pass_short_err), passwordError.getText().toString());

        String email = uniqueEmail();
        etEmail.setText(email);
        etPassword.setText("secret1");
        // With a valid e-mail and password but the terms box unchecked, the click adds no request
        // fragment; the tag is the same one the sign-in screen uses.
        activity.onSignUpClicked(null);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_SIGN_IN_REQUEST"));

        ((CheckBox) activity.findViewById(R.id.cbTerms)).setChecked(true);
        // With the terms checked the same form signs up and leaves the new user signed in, closing
        // the screen.
        activity.onSignUpClicked(null);
        TestUtil.waitFor(activity::isFinishing);
        assertTrue(AppContext.getInstance().isUserLoggedIn());
        assertEquals(email, AppContext.getInstance().getProfile().getEmail());
    }

    @Test
    public void signUpWithTakenEmailShowsWhy() throws Exception {
        String taken = newAccount();
        SignUpActivity activity = start(SignUpActivity.class, null);
        ((EditText) activity.findViewById(R.id.etEmail)).setText(taken);
        ((EditText) activity.findViewById(R.id.etPassword)).setText("other-one");
        ((CheckBox) activity.findViewById(R.id.cbTerms)).setChecked(true);
        // An address that is already registered is refused with the same taken message, shown this
        // time in the error dialog.
        activity.onSignUpClicked(null);
        assertEquals(activity.getString(R.string.email_taken_err), text(dialog(activity, "errorDialog"), R.id.message_text));
        assertFalse(AppContext.getInstance().isUserLoggedIn());
    }

    // ---- Facebook and Google ----

    @Test
    public void startWithNoAppLeavesAFacebookSignInWaiting() throws Exception {
        SignInActivity activity = start(SignInActivity.class, null);
        // The Facebook button starts a sign-in for a result, which this test leaves unanswered.
        activity.onLoginWithFacebookClicked(null);
        // From here on, Robolectric checks that a started intent resolves to an installed
        // activity.
        Shadows.shadowOf(activity.getApplication()).checkActivities(true);
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        // The test passes only if starting the unresolved mailto intent neither throws out of
        // startActivity nor shows a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookAnswerWithoutTokenShowsError() throws Exception {
        SignInActivity activity = start(SignInActivity.class, null);
        activity.onLoginWithFacebookClicked(null);
        // The answer arrives with RESULT_OK but a null access_token.
        provider(activity, 555, "com.facebook.katana", null);
        // A missing token ends in the facebook_error toast and no session.
        assertEquals(activity.getString(R.string.facebook_error), ShadowToast.getTextOfLatestToast());
        assertFalse(AppContext.getInstance().isUserLoggedIn());
    }

    @Test
    public void facebookIdentityWithoutAccountSignsUpThenIn() throws Exception {
        SignInActivity signIn = start(SignInActivity.class, null);
        signIn.onLoginWithFacebookClicked(null);
        // A token whose identity has no account yet; the sign-in screen does not finish but moves
        // to sign-up.
        provider(signIn, 555, "com.facebook.katana", "fb-token-anna");
        final ShadowActivity shadow = Shadows.shadowOf(signIn);
        // The sign-up screen is started only after the server has answered, so the test polls the
        // for-result queue without consuming it.
        TestUtil.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent next = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        // The way extra tells the sign-up screen that the identity comes from Facebook.
        assertEquals(SignInUpWays.FACEBOOK, next.getSerializableExtra(SignUpActivity.EXTRA_SIGN_UP_WAY));

        // Opens the sign-up screen with the exact intent the sign-in screen produced.
        final SignUpActivity signUp = start(SignUpActivity.class, next);
        // In this mode the info plate is shown and the e-mail plate hidden, because the address
        // comes with the provider identity.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.info_plate).getVisibility());
        assertEquals(View.GONE, signUp.findViewById(R.id.email_plate).getVisibility());
        ((EditText) signUp.findViewById(R.id.etPassword)).setText("secret1");
        ((CheckBox) signUp.findViewById(R.id.cbTerms)).setChecked(true);
        signUp.onSignUpClicked(null);
        TestUtil.waitFor(signUp::isFinishing);
        assertTrue(AppContext.getInstance().isUserLoggedIn());
        // The profile carries the address the test expects for this token and is marked as linked
        // to Facebook.
        assertEquals("anna.fb@example.com", AppContext.getInstance().getProfile().getEmail());
        assertTrue(AppContext.getInstance().getProfile().hasLinkedFacebookAccount());
    }

    @Test
    public void facebookWithoutEmailAsksForIt() throws Exception {
        final SignUpActivity activity = start(SignUpActivity.class, null);
        activity.onConnectWithFacebookClicked(null);
        // This token's identity carries no e-mail address; the screen switches to the info plate
        // once it has the answer.
        provider(activity, 555, "com.facebook.katana", "fb-token-noemail");
        TestUtil.waitFor(() -> activity.findViewById(R.id.info_plate).getVisibility() == View.VISIBLE);
        // Sent with an empty e-mail, the sign-up gets the server's answer: it asks for one.
        Object missing = send(new SignUpViaFacebookRequest("fb-token-noemail", PASSWORD, "", false));
        // An empty e-mail sent directly through send comes back as an ErrorResponse whose message
        // is err_missing_email.
        assertEquals(activity.getString(R.string.err_missing_email), ((ErrorResponse) missing).getMessage());
        ((EditText) activity.findViewById(R.id.etPassword)).setText("secret1");
        ((CheckBox) activity.findViewById(R.id.cbTerms)).setChecked(true);
        // With password and terms filled but no address known, the click opens the e-mail input
        // dialog instead of finishing.
        activity.onSignUpClicked(null);

        View view = dialog(activity, "emailInputDialog");
        String email = uniqueEmail();
        ((EditText) view.findViewById(R.id.etEmail)).setText(email);
        // Saving the typed address completes the sign-up and signs the user in under that address.
        view.findViewById(R.id.btnSave).performClick();
        TestUtil.waitFor(activity::isFinishing);
        assertTrue(AppContext.getInstance().isUserLoggedIn());
        assertEquals(email, AppContext.getInstance().getProfile().getEmail());
    }

    @Test
    public void googleIdentitySignsUpThenSignsInDirectly() throws Exception {
        SignInActivity signIn = start(SignInActivity.class, null);
        // The Google button starts its own sign-in for a result, answered the same way as
        // Facebook, with a different request code and package.
        signIn.onLoginWithGooglePlusClicked(null);
        provider(signIn, 556, "com.google.android.gms", "google-token-cara");
        final ShadowActivity shadow = Shadows.shadowOf(signIn);
        TestUtil.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        // The first Google sign-in has no account yet and is handed to sign-up through the intent
        // the sign-in screen started.
        final SignUpActivity signUp = start(SignUpActivity.class,
                shadow.getNextStartedActivityForResult().intent);
        ((EditText) signUp.findViewById(R.id.etPassword)).setText("secret1");
        ((CheckBox) signUp.findViewById(R.id.cbTerms)).setChecked(true);
        signUp.onSignUpClicked(null);
        TestUtil.waitFor(signUp::isFinishing);
        assertEquals("cara.google@example.com", AppContext.getInstance().getProfile().getEmail());
        assertTrue(AppContext.getInstance().getProfile().hasLinkedGoogleAccount());

        // Signs out so that the same token can be tried again on a fresh sign-in screen.
        AppContext.getInstance().logoutUser();
        final SignInActivity again = start(SignInActivity.class, null);
        again.onLoginWithGooglePlusClicked(null);
        provider(again, 556, "com.google.android.gms", "google-token-cara");
        // With the account now existing, the same token closes the sign-in screen directly and no
        // sign-up is started.
        TestUtil.waitFor(again::isFinishing);
        assertTrue(AppContext.getInstance().isUserLoggedIn());
        assertEquals("cara.google@example.com", AppContext.getInstance().getProfile().getEmail());
    }

    // ---- menu ----

    @Test
    public void menuWhenSignedOut() throws Exception {
        SignInActivity activity = start(SignInActivity.class, null);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Signed out, the menu shows its sign-in button and, as group finds no such title, has no
        // logout group.
        assertEquals(View.VISIBLE, menu(activity).findViewById(R.id.btnSignIn).getVisibility());
        assertEquals(-1, group(menu(activity), activity.getString(R.string.logout)));

        // getNextStartedActivity takes the most recent intent off the queue, so each click's
        // intent is checked before the next click.
        menu(activity).findViewById(R.id.btnGoToHomeActivity).performClick();
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu(activity).findViewById(R.id.btnSignIn).performClick();
        assertEquals(SignInActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu(activity).findViewById(R.id.btnSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The feedback group sends a SENDTO intent whose first EXTRA_EMAIL entry is the recipient
        // string.
        clickGroup(menu(activity), activity.getString(R.string.feedback_btn));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.recipient), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        ExpandableListView list = (ExpandableListView) menu(activity).findViewById(R.id.menu_list);
        // Index of the about group, used to check that the click expanded it.
        int about = group(list, activity.getString(R.string.about_btn));
        clickGroup(list, activity.getString(R.string.about_btn));
        assertTrue(list.isGroupExpanded(about));
        ((MenuAdapter) list.getExpandableListAdapter()).getChildView(about, 0, false, null, list).performClick();
        // The first child of the about group opens the info dialog; fragment waits until it is
        // added.
        InfoDialog info = (InfoDialog) fragment(activity, "infoDialog");
        TestUtil.waitFor(() -> info.getView() != null);
        assertEquals("https://" + InfoDialog.COMPANY_URL, Shadows.shadowOf(
                (WebView) info.getView().findViewById(R.id.content_view)).getLastLoadedUrl());
    }

    @Test
    public void menuWhenSignedInOffersMyRecipesSettingsAndLogout() throws Exception {
        // Signs in before the screen is built, so the menu is made for a signed-in user.
        signIn(newAccount());
        final SettingsActivity activity = start(SettingsActivity.class, null);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Signed in, the sign-in button is GONE.
        assertEquals(View.GONE, menu(activity).findViewById(R.id.btnSignIn).getVisibility());

        clickGroup(menu(activity), activity.getString(R.string.my_recipes));
        Intent search = shadow.getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // My recipes opens search with the saved-recipes query passed under ARG_SEARCH.
        assertEquals(activity.getString(R.string.search_my_recipes_query), search.getStringExtra("ARG_SEARCH"));
        clickGroup(menu(activity), activity.getString(R.string.settings));
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Logout sends the user to Home, ends the session and finishes the current screen.
        clickGroup(menu(activity), activity.getString(R.string.logout));
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppContext.getInstance().isUserLoggedIn());
        assertTrue(activity.isFinishing());
    }

    // ---- settings ----

    @Test
    public void settingsShowProfileAndPictureAndEditNames() throws Exception {
        String email = newAccount();
        signIn(email);
        final SettingsActivity activity = start(SettingsActivity.class, null);
        // The image plate shows once the profile has loaded; the user picture is then a bitmap.
        TestUtil.waitFor(() -> activity.findViewById(R.id.imagePlate).getVisibility() == View.VISIBLE);
        assertEquals(email, text(activity.getWindow().getDecorView(), R.id.tvEmail));
        assertTrue(((ImageView) activity.findViewById(R.id.ivUserPic)).getDrawable() instanceof BitmapDrawable);

        // A name from the nanosecond clock modulo 100000000, so at most eight digits, such as
        // user12345678, that is unlikely to match an earlier run's name.
        String userName = "user" + System.nanoTime() % 100000000;
        activity.onEditUsernameClicked(null);
        View view = dialog(activity, "changeUserNameDialog");
        ((EditText) view.findViewById(R.id.etUserName)).setText(userName);
        view.findViewById(R.id.btnSave).performClick();
        // The new name appears on the screen only after the server accepts it, so the test polls
        // the label.
        TestUtil.waitFor(() -> userName.equals(text(activity.getWindow().getDecorView(), R.id.tvUserName)));

        activity.onEditPersonalDataClicked(null);
        view = dialog(activity, "changePersonalDataDialog");
        ((EditText) view.findViewById(R.id.etFirstName)).setText("Ann");
        ((EditText) view.findViewById(R.id.etLastName)).setText("Lee");
        ((RadioButton) view.findViewById(R.id.rbGenderFemale)).setChecked(true);
        view.findViewById(R.id.btnSave).performClick();
        // The shown full name is the first name, a space and the last name.
        TestUtil.waitFor(() -> "Ann Lee".equals(text(activity.getWindow().getDecorView(), R.id.tvName)));
        assertEquals(activity.getString(R.string.gender_female), text(activity.getWindow().getDecorView(), R.id.tvGender));
    }

    @Test
    public void settingsChangePasswordThenEmail() throws Exception {
        String email = newAccount();
        signIn(email);
        // Kept to show that a password change hands out a new token.
        final String oldToken = AppContext.getInstance().getToken();
        final SettingsActivity activity = start(SettingsActivity.class, null);
        // Waits for the profile, since the dialogs below are filled from it.
        TestUtil.waitFor(() -> AppContext.getInstance().isProfileInfoLoaded());

        activity.onChangePasswordClicked(null);
        final View view = dialog(activity, "changePasswordDialog");
        ((EditText) view.findViewById(R.id.etCurrentPassword)).setText(PASSWORD);
        ((EditText) view.findViewById(R.id.etNewPassword)).setText("secret2");
        ((EditText) view.findViewById(R.id.etConfirmNewPassword)).setText("secret2");
        view.findViewById(R.id.btnSubmit).performClick();
        // Once the change is confirmed the user is still signed in, but under a different token.
        TestUtil.waitFor(() -> view.findViewById(R.id.tvPasswordChanged).getVisibility() == View.VISIBLE);
        assertTrue(AppContext.getInstance().isUserLoggedIn());
        assertFalse(oldToken.equals(AppContext.getInstance().getToken()));

        String newEmail = uniqueEmail();
        activity.onEditEmailClicked(null);
        final View emailView = dialog(activity, "changeEmailDialog");
        // The e-mail dialog opens prefilled with the current address.
        assertEquals(email, ((EditText) emailView.findViewById(R.id.etEmail)).getText().toString());
        ((EditText) emailView.findViewById(R.id.etEmail)).setText(newEmail);
        emailView.findViewById(R.id.btnSave).performClick();
        // After saving, the text plate names the new address the confirmation went to.
        TestUtil.waitFor(() -> emailView.findViewById(R.id.text_plate).getVisibility() == View.VISIBLE);
        assertEquals(newEmail, text(emailView, R.id.tvEmailSentTo));
        // A successful send comes back as an Object[], unlike the ErrorResponse in the
        // missing-email case, so the new address and new password already work for sign-in.
        assertTrue(send(new SignInViaCredentialsRequest(newEmail, "secret2")) instanceof Object[]);
    }

    @Test
    public void settingsDeactivateSignsOut() throws Exception {
        signIn(newAccount());
        final SettingsActivity activity = start(SettingsActivity.class, null);
        TestUtil.waitFor(() -> AppContext.getInstance().isProfileInfoLoaded());
        activity.onDeactivateAccountClicked(null);
        // The deactivate button in the confirmation dialog ends the session and closes the screen.
        dialog(activity, "deactivateAccountDialog").findViewById(R.id.btnDeactivate).performClick();
        TestUtil.waitFor(activity::isFinishing);
        assertFalse(AppContext.getInstance().isUserLoggedIn());
    }

    // ---- an expired or refused token ----

    @Test
    public void refusedTokenSignsOut() throws Exception {
        // Installs a session token that expires only in 60000 ms, so what ends it is the server's
        // answer and not local expiry.
        AppContext.getInstance().userDidLoggedIn("0123456789abcdef", System.currentTimeMillis() + 60000, false);
        SettingsActivity activity = start(SettingsActivity.class, null);
        View error = dialog(activity, "errorDialog");
        // The refused token ends the session, shows the session-ended message and closes the
        // settings screen.
        assertFalse(AppContext.getInstance().isUserLoggedIn());
        assertEquals("Your session has ended. Please sign in again.", text(error, R.id.message_text));
        assertTrue(activity.isFinishing());

        // Save in the slider: signed out on the main thread, the pages kept and the bookmark reverted with its message.
        RecipesSliderActivity slider = RecipeTest.openSlider(RecipeTest.searchGrid("beef stew"), 0);
        // The settings step above signed out, so the same token is installed again before saving
        // in the slider.
        AppContext.getInstance().userDidLoggedIn("0123456789abcdef", System.currentTimeMillis() + 60000, false);
        ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        RecipeTest.currentPage(pager).findViewById(R.id.save_remove_plate).performClick();
        // Waits for the toast because the save answer comes back after the click.
        TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(slider.getString(R.string.add_to_bookmark_err), ShadowToast.getTextOfLatestToast());
        // The token stored in shared preferences is cleared as well, and the bookmark label is
        // back to Save.
        assertNull(SharedPreferencesUtil.getUserToken(slider));
        assertEquals("Save", text(RecipeTest.currentPage(pager), R.id.tvBookmarked));
    }

    // ---- helpers ----

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the full start-up of the activity, so fields and click handlers can be used
        // at once.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so that tearDown takes this screen down after the test.
        mStarted.add(controller);
        return controller.get();
    }

    /** The provider's answer to the sign-in intent the app started for a result. */
    private static void provider(Activity activity, int requestCode, String providerPackage, String token) {
        // Consumes the most recent for-result intent and checks it was the sign-in with this
        // request code aimed at this package.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(providerPackage, started.intent.getPackage());
        // Delivers RESULT_OK with the token under access_token; a null token still puts the extra
        // in, with a null value.
        Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
    }

    private static Fragment fragment(final FragmentActivity activity, final String tag) throws Exception {
        // Polls until a fragment with the tag is added, then returns it; the tag is looked up
        // twice because the lambda only tests for it.
        TestUtil.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The view of the dialog shown under the tag, once it is up. */
    private static View dialog(FragmentActivity activity, String tag) throws Exception {
        // A dialog's view is built after its fragment is added, so there is a second wait for the
        // view.
        final DialogFragment dialog = (DialogFragment) fragment(activity, tag);
        TestUtil.waitFor(() -> dialog.getView() != null);
        return dialog.getView();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work is done before the next
        // check.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static View menu(BaseFragmentActivity activity) throws Exception {
        // Idles first so pending work on the screen is finished before the menu is opened.
        idle();
        activity.onMenuPressed(null);
        return dialog(activity, "menuDialog");
    }

    private static int group(View menu, String title) {
        // Takes either the menu dialog's view or the list itself, as clickGroup hands in the list.
        ExpandableListView list = menu instanceof ExpandableListView ? (ExpandableListView) menu
                : (ExpandableListView) menu.findViewById(R.id.menu_list);
        MenuAdapter adapter = (MenuAdapter) list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Matches on the exact group title from the adapter; the first match wins, and -1
            // means the menu has no such group.
            if (title.equals(adapter.getGroup(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private static void clickGroup(View menu, String title) {
        ExpandableListView list = menu instanceof ExpandableListView ? (ExpandableListView) menu
                : (ExpandableListView) menu.findViewById(R.id.menu_list);
        ((MenuAdapter) list.getExpandableListAdapter()).getGroupView(group(list, title), false, null, list).performClick();
    }
}
