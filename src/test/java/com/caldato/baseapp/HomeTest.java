package com.caldato.baseapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.caldato.baseapp.custom.GalleryRecipeItem;
import com.caldato.baseapp.custom.ProfileInfoPopupView;
import com.caldato.baseapp.custom.SignInUpPopupView;
import com.caldato.baseapp.dialogs.profileDialogs.DeactivateAccountDialog;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (home) and 3 (home popups). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        TestUtil.startServer();
        restartAppContext();
    }

    /**
     * Lets the requests still queued finish first. The tables keep compiled statements in static
     * fields; closing the database lets the next test's compile their own.
     */
    @After
    public void tearDown() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(10, TimeUnit.SECONDS);
        DBUtil.close();
    }

    @Test
    public void tapOnFreshPickOpensSliderOnIt() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create().start();
        HomeActivity home = controller.get();
        // The app's start marks the picks stale, so Home fetches them with the progress bar up.
        assertEquals(View.VISIBLE, home.findViewById(R.id.progress_bar).getVisibility());
        controller.postCreate(null).resume().visible();
        final TwoWayView picks = home.findViewById(R.id.freshPicks);
        waitFor(() -> picks.getChildCount() > 1);
        assertEquals(View.GONE, home.findViewById(R.id.progress_bar).getVisibility());

        GalleryRecipeItem tile = (GalleryRecipeItem) picks.getChildAt(1);
        picks.performItemClick(tile, 1, picks.getItemIdAtPosition(1));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RecipesSliderActivity.class.getName(), next.getComponent().getClassName());

        RecipesSliderActivity slider = Robolectric.buildActivity(RecipesSliderActivity.class, next).setup().get();
        final ViewPager pager = slider.findViewById(R.id.ingredients_pager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Chicken Noodle Soup", tile.getRecipeModel().getLabel());
    }

    @Test
    public void picksYoungerThanADayAreReusedOlderOnesFetched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> first.get().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        first.pause().stop();

        SharedPreferencesUtil.setUpdateTimeFreshlyPicked(context, System.currentTimeMillis() - 23 * 3600000L);
        HomeActivity fresh = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, fresh.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(8, ((TwoWayView) fresh.findViewById(R.id.freshPicks)).getAdapter().getCount());

        SharedPreferencesUtil.setUpdateTimeFreshlyPicked(context, System.currentTimeMillis() - 25 * 3600000L);
        final ActivityController<HomeActivity> old = Robolectric.buildActivity(HomeActivity.class).create().start();
        assertEquals(View.VISIBLE, old.get().findViewById(R.id.progress_bar).getVisibility());
        old.resume();
        waitFor(() -> old.get().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertTrue(SharedPreferencesUtil.getUpdateTimeFreshlyPicked(context) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void contributeBlockOpensBrowser() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.contribute_block).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http", next.getData().getScheme());
    }

    @Test
    public void noConnectionShowsDialogAndDropsProgress() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(shownDialog(home, "noConnectionDialog"));
        assertEquals(View.GONE, home.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void signedOutHomeOffersSignInAndSignUp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View popups = home.findViewById(R.id.popups);
        assertEquals(View.VISIBLE, popups.getVisibility());
        assertTrue(((ViewGroup) popups).getChildAt(0) instanceof SignInUpPopupView);
        assertEquals(View.GONE, home.findViewById(R.id.ivUserPic).getVisibility());

        popups.findViewById(R.id.btnSignIn).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        popups.findViewById(R.id.btnSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unconfirmedEmailPromptResendsConfirmation() throws Exception {
        String email = signUp();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ImageView userPic = home.findViewById(R.id.ivUserPic);
        assertEquals(View.VISIBLE, userPic.getVisibility());
        waitFor(() -> userPic.getDrawable() != null);

        View popup = ((ViewGroup) home.findViewById(R.id.popups)).getChildAt(0);
        assertTrue(popup instanceof ProfileInfoPopupView);
        assertTrue(popupText(home).contains(email));

        popup.performClick();
        waitFor(() -> shownDialog(home, "errorDialog") != null);
        assertEquals(home.getString(R.string.resend_email_success), dialogMessage(home, "errorDialog"));
    }

    @Test
    public void reactivatedAccountIsWelcomedBack() throws Exception {
        String email = signUp();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = controller.get();
        new DeactivateAccountDialog().show(home.getSupportFragmentManager(), "deactivate");
        waitFor(() -> shownDialog(home, "deactivate") != null);
        shownDialog(home, "deactivate").getView().findViewById(R.id.btnDeactivate).performClick();
        waitFor(() -> !AppContext.getInstance().isUserLoggedIn());

        // Signing in again from the sign-in screen, with Home behind it.
        controller.pause().stop();
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.etEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.etPassword)).setText("secret1");
        signIn.onSignInClicked(null);
        waitFor(signIn::isFinishing);
        controller.start().resume();

        assertEquals(home.getString(R.string.account_reactivated), popupText(home));
        // The note gives way to the e-mail prompt after two seconds.
        waitFor(() -> popupText(home).contains(email));
    }

    /** Drops the AppContext singleton, as a new start of the app does, so no screen of an earlier test listens. */
    private static void restartAppContext() throws Exception {
        Field instance = AppContext.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Signs up a new account with e-mail and password through the sign-up screen. */
    private static String signUp() throws Exception {
        String email = "home" + System.nanoTime() + "@example.com";
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.etEmail)).setText(email);
        ((EditText) signUp.findViewById(R.id.etPassword)).setText("secret1");
        ((CheckBox) signUp.findViewById(R.id.cbTerms)).setChecked(true);
        signUp.onSignUpClicked(null);
        waitFor(signUp::isFinishing);
        assertTrue(AppContext.getInstance().isUserLoggedIn());
        return email;
    }

    private static String popupText(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.popups).findViewById(R.id.tvProfileInfo)).getText().toString();
    }

    /** TestUtil.waitFor, with the main looper's clock running on so that layout passes happen. */
    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        TestUtil.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    private static DialogFragment shownDialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static String dialogMessage(FragmentActivity activity, String tag) {
        return ((TextView) shownDialog(activity, tag).getView().findViewById(R.id.message_text)).getText().toString();
    }
}
