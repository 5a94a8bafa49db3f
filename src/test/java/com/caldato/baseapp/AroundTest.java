/*
 * Covers ad removal, the S Health link and analytics around the main screens, building activities
 * with Robolectric and waiting with TestUtil.waitWithClock for dialogs, started intents or loaded
 * lists. State is shared through SharedPreferencesUtil flags on the application context, the
 * package manager where installSHealth registers the health package, and the GoogleAnalytics
 * instance and tracker whose recorded lists the analytics tests read. The billing test reaches
 * HomeActivity's private in-app manager by reflection through field and replays inventory and
 * purchase results, with an Inventory from owning and a payload built with md5. startAndFollow,
 * sliderOnFirstPick and pageShowing walk from launch or Home to the screen under test.
 */
package com.caldato.baseapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.caldato.baseapp.inapp.IabHelper;
import com.caldato.baseapp.inapp.IabResult;
import com.caldato.baseapp.inapp.Inventory;
import com.caldato.baseapp.inapp.Purchase;
import com.caldato.baseapp.shealth.SHealthUtils;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;
import com.caldato.baseapp.utils.SharedPreferencesUtil;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import static com.caldato.baseapp.TestUtil.dialogMessage;
import static com.caldato.baseapp.TestUtil.shownDialog;
import static com.caldato.baseapp.TestUtil.signUpOnScreen;
import static com.caldato.baseapp.TestUtil.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S Health, remove ads and analytics. */
@RunWith(RobolectricTestRunner.class)
public class AroundTest {

    /**
     * The one application context every preference read and write here goes through.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // ---- remove ads ----

    @Test
    public void removeAdsPurchaseIsAnsweredUnpaid() throws Exception {
        // The flag is set before Home starts, and the assert after shows that Home clears it
        // again, so a stored flag alone does not keep ads off.
        SharedPreferencesUtil.setDisableAdsPurchased(context, true);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(SharedPreferencesUtil.isDisableAdsPurchased(context));

        home.findViewById(R.id.btnDisableAds).performClick();
        waitWithClock(() -> shownDialog(home, "disableAdsDialog") != null);
        // Continue starts the purchase, and the answer is a billing error whose message begins
        // with "The purchase failed".
        shownDialog(home, "disableAdsDialog").getView().findViewById(R.id.btnContinue).performClick();
        waitWithClock(() -> shownDialog(home, "billing_error") != null);
        assertTrue(dialogMessage(home, "billing_error").startsWith("The purchase failed"));
        assertFalse(SharedPreferencesUtil.isDisableAdsPurchased(context));
    }

    @Test
    public void purchaseCountsOnlyWithTheAppsOwnPayload() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Reads the private in-app manager and its two listeners by reflection, so results can be
        // fed to them without a billing service.
        Object manager = field(home, "mIabManager");
        IabHelper.QueryInventoryFinishedListener inventoryListener = (IabHelper.QueryInventoryFinishedListener) field(manager, "mGotInventoryListener");
        IabHelper.OnIabPurchaseFinishedListener purchaseListener = (IabHelper.OnIabPurchaseFinishedListener) field(manager, "mPurchaseFinishedListener");
        String sku = "disable_ads_subscription";
        // The expected payload is md5(md5(sku + "YOUR_PLAY_LICENSE_KEY" + "subs") + sku); each md5
        // gives 32 lowercase hex digits, and the outer hash is taken over those digits followed by
        // the sku.
        String payload = md5(md5(sku + "YOUR_PLAY_LICENSE_KEY" + "subs") + sku);

        // An owned purchase with another payload is ignored, so the flag stays false until the
        // matching payload arrives.
        inventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), owning(new Purchase("subs", sku, "forged")));
        assertFalse(SharedPreferencesUtil.isDisableAdsPurchased(context));
        inventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), owning(new Purchase("subs", sku, payload)));
        assertTrue(SharedPreferencesUtil.isDisableAdsPurchased(context));

        // Reset so the purchase listener's own effect on the flag can be seen.
        SharedPreferencesUtil.setDisableAdsPurchased(context, false);
        // A purchase the user cancelled (response 1) is not reported.
        purchaseListener.onIabPurchaseFinished(new IabResult(1, "cancelled"), null);
        // The condition is true at once, so this only gives the wait its own pass, letting any
        // dialog the cancel result would post show before the null check.
        waitWithClock(() -> true);
        assertNull(shownDialog(home, "billing_error"));
        // A success result code with a wrong payload brings up the payload-wrong error and does
        // not set the flag.
        purchaseListener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase("subs", sku, "forged"));
        waitWithClock(() -> shownDialog(home, "billing_error") != null);
        assertEquals(home.getString(R.string.in_app_error_payload_wrong), dialogMessage(home, "billing_error"));
        assertFalse(SharedPreferencesUtil.isDisableAdsPurchased(context));
        purchaseListener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase("subs", sku, payload));
        assertTrue(SharedPreferencesUtil.isDisableAdsPurchased(context));
    }

    // ---- S Health ----

    @Test
    public void sHealthDisclaimerShowsOnceOnHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Without the health package installed, Home shows no disclaimer.
        assertNull(shownDialog(home, "shealthDisclaimerDialog"));

        installSHealth();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With the package installed, the next Home shows the disclaimer; the Home after that does
        // not, so being shown once is remembered.
        assertEquals(home.getString(R.string.shealth_disclaimer), dialogMessage(home, "shealthDisclaimerDialog"));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(shownDialog(home, "shealthDisclaimerDialog"));
    }

    @Test
    public void signingInAsksToAllowSHealthSync() throws Exception {
        // Signs up through the screens and keeps the address, so the sign-in below is for an
        // existing account.
        String email = signUpOnScreen();
        AppContext.getInstance().logoutUser();
        installSHealth();

        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.etEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.etPassword)).setText(TestUtil.PASSWORD);
        signIn.onSignInClicked(null);
        // The sign-in waits for the sync question instead of finishing at once.
        waitWithClock(() -> shownDialog(signIn, "shealthSyncDialog") != null);
        assertEquals(signIn.getString(R.string.shealth_ask_sync), dialogMessage(signIn, "shealthSyncDialog"));
        assertFalse(signIn.isFinishing());

        // OK stores the permission and only then lets the sign-in screen finish.
        shownDialog(signIn, "shealthSyncDialog").getView().findViewById(R.id.btnOK).performClick();
        assertTrue(SharedPreferencesUtil.isUserAllowedSHealthSync(context));
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void startSyncsProfileWhenAllowedAndLastSyncAWeekOld() throws Exception {
        signUpOnScreen();
        installSHealth();
        SharedPreferencesUtil.setUserAllowedSHealthSync(context, true);

        // Six days is 6 * 86400000 ms; a last sync that recent gives only the Home intent, and
        // nothing else is left queued.
        SharedPreferencesUtil.setLastSyncTimeWithSHealthProfile(context, System.currentTimeMillis() - 6 * 86400000L);
        assertEquals(HomeActivity.class.getName(), startAndFollow().getComponent().getClassName());
        // Started intents are read from the application's queue, not from one activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Eight days ago is past the week, so start hands the profile to the health app before
        // going Home.
        SharedPreferencesUtil.setLastSyncTimeWithSHealthProfile(context, System.currentTimeMillis() - 8 * 86400000L);
        // The intents come out last first: Home after the hand-over to S Health.
        assertEquals(HomeActivity.class.getName(), startAndFollow().getComponent().getClassName());
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SHealthUtils.ACTION_SYNC_PROFILE, sync.getAction());
        assertEquals(SHealthUtils.SHEALTH_PACKAGE, sync.getPackage());
        assertTrue(sync.hasExtra(SHealthUtils.EXTRA_HEIGHT_CM) && sync.hasExtra(SHealthUtils.EXTRA_GENDER));
        // The last-sync time was just rewritten to about now.
        assertTrue(SharedPreferencesUtil.getLastSyncTimeWithSHealthProfile(context) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void logAsEatenHandsOneServingToSHealth() throws Exception {
        installSHealth();
        RecipesSliderActivity slider = sliderOnFirstPick();
        // The log button hands the recipe to the health app as one meal, with name, 311 calories
        // and a nutrient bundle whose Protein is 32.
        pageShowing(slider, "Chicken Curry").findViewById(R.id.log_as_eaten).performClick();
        Intent log = shadowOf(slider).getNextStartedActivity();
        assertEquals(SHealthUtils.ACTION_LOG_MEAL, log.getAction());
        assertEquals(SHealthUtils.SHEALTH_PACKAGE, log.getPackage());
        assertEquals("Chicken Curry", log.getStringExtra(SHealthUtils.EXTRA_NAME));
        assertEquals(311.0, log.getDoubleExtra(SHealthUtils.EXTRA_CALORIES, 0), 0.001);
        assertEquals(32.0, log.getBundleExtra(SHealthUtils.EXTRA_NUTRIENTS).getDouble("Protein"), 0.001);
    }

    @Test
    public void sHealthLinkIsHiddenWithoutTheApp() throws Exception {
        signUpOnScreen();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Without the health app, the settings sync container and the slider's log button are both
        // GONE.
        assertEquals(View.GONE, settings.findViewById(R.id.sync_with_shealth_container).getVisibility());

        assertEquals(View.GONE, pageShowing(sliderOnFirstPick(), "Chicken Curry").findViewById(R.id.log_as_eaten).getVisibility());
    }

    @Test
    public void settingsSyncBoxShowsAndStoresTheChoice() throws Exception {
        signUpOnScreen();
        installSHealth();
        SharedPreferencesUtil.setUserAllowedSHealthSync(context, true);
        // A nonzero last-sync time, so its reset to 0 when sync is turned off can be seen.
        SharedPreferencesUtil.setLastSyncTimeWithSHealthProfile(context, 12345L);
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final CheckBox box = settings.findViewById(R.id.cbSyncWithSHealth);
        // Waits for the profile request fragment to go away before the box and container are
        // checked.
        waitWithClock(() -> settings.getSupportFragmentManager().findFragmentByTag("TAG_PROFILE_REQUEST") == null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sync_with_shealth_container).getVisibility());
        assertTrue(box.isChecked());

        box.performClick();
        assertFalse(SharedPreferencesUtil.isUserAllowedSHealthSync(context));
        // Turning sync off forgets the last sync, so turning it on again syncs at the next start.
        assertEquals(0L, SharedPreferencesUtil.getLastSyncTimeWithSHealthProfile(context));
        box.performClick();
        assertTrue(SharedPreferencesUtil.isUserAllowedSHealthSync(context));
    }

    // ---- analytics ----

    @Test
    public void screensAndEventsReachAnalytics() throws Exception {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // Sizes are taken first so the asserts read only the entries this test adds.
        int started = analytics.startedActivities.size();
        int stopped = analytics.stoppedActivities.size();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), analytics.startedActivities.get(started));

        controller.get().findViewById(R.id.popups).findViewById(R.id.btnSignIn).performClick();
        // The last hit the tracker recorded, the one from the sign-in popup click.
        Map<String, String> hit = GoogleAnalyticsHelper.getTracker().hits.get(GoogleAnalyticsHelper.getTracker().hits.size() - 1);
        assertEquals("AndroidApp", hit.get("category"));
        assertEquals("sign_in_up_popup", hit.get("action"));
        assertEquals("sign_in_clicked", hit.get("label"));

        // Stopping the screen is recorded under the same class name.
        controller.pause().stop();
        assertEquals(HomeActivity.class.getName(), analytics.stoppedActivities.get(stopped));
    }

    @Test
    public void launchReferrerIsTrackedForTheCampaign() throws Exception {
        GoogleAnalyticsHelper.getTracker().referrer = null;
        // A launch link whose query has no referrer parameter leaves the tracker's referrer null.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.caldato.com/app?utm=x"));
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertNull(GoogleAnalyticsHelper.getTracker().referrer);

        // The referrer parameter is URL-decoded before it is tracked, so utm_source%3Dnewsletter
        // becomes utm_source=newsletter.
        launch.setData(Uri.parse("https://www.caldato.com/app?referrer=utm_source%3Dnewsletter"));
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertEquals("utm_source=newsletter", GoogleAnalyticsHelper.getTracker().referrer);
    }

    // ---- helpers ----

    private static void installSHealth() {
        // Registers only a package name with Robolectric's package manager, which is enough for
        // the app to find the health package.
        PackageInfo info = new PackageInfo();
        info.packageName = SHealthUtils.SHEALTH_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the app's launch screen and returns the intent of the last screen it started. */
    private static Intent startAndFollow() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls until the splash screen has started something, then takes the most recent intent
        // off its queue.
        waitWithClock(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Opens the slider from Home by a tap on the first freshly picked recipe. */
    private static RecipesSliderActivity sliderOnFirstPick() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TwoWayView picks = home.findViewById(R.id.freshPicks);
        // The picks list fills in after loading, so the test waits for a first row before clicking
        // position 0.
        waitWithClock(() -> picks.getChildCount() > 0);
        picks.performItemClick(picks.getChildAt(0), 0, 0);
        // Builds the slider from the intent Home started for the click.
        return Robolectric.buildActivity(RecipesSliderActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static View pageShowing(RecipesSliderActivity slider, String label) throws Exception {
        final ViewPager pager = slider.findViewById(R.id.ingredients_pager);
        // The pager can hold neighbouring pages too, so each child is checked for the recipe name.
        waitWithClock(() -> pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView name = pager.getChildAt(i).findViewById(R.id.recipe_name);
            if (name != null && label.contentEquals(name.getText())) {
                return pager.getChildAt(i);
            }
        }
        // Fails the test when no built page shows the recipe.
        throw new AssertionError("no page shows " + label);
    }

    private static Inventory owning(final Purchase purchase) {
        return new Inventory() {
            @Override
            public Purchase getPurchase(String sku) {
                // Returns the purchase only for its own sku and null for any other, as an
                // inventory that owns just that item.
                return purchase.getSku().equals(sku) ? purchase : null;
            }
        };
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the runtime class itself, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String md5(String s) throws Exception {
        // The digest is read as a positive BigInteger and formatted with %032x, so leading zero
        // bytes still give 32 hex digits; getBytes uses the platform default charset.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }
}
