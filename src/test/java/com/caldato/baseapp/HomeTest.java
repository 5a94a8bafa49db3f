/*
 * Robolectric tests drive HomeActivity through its fresh-picks list, the recipe slider it opens,
 * the one-day reuse rule for stored picks, tile photo loading, the no-connection dialog and the
 * signed-out and signed-in popups. Tests often stop an ActivityController part way through the
 * lifecycle, so that a state such as the visible progress bar can be checked before resume.
 * Background work is awaited with TestUtil.waitWithClock and a condition lambda. Started
 * activities are read back from the shadow's queue of started intents. State reaches later
 * activities through the stored pick time in SharedPreferencesUtil, the recipes table,
 * AppContext's login and the shadowed ConnectivityManager.
 */
package com.caldato.baseapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.caldato.baseapp.custom.GalleryRecipeItem;
import com.caldato.baseapp.custom.ProfileInfoPopupView;
import com.caldato.baseapp.custom.SignInUpPopupView;
import com.caldato.baseapp.dialogs.profileDialogs.DeactivateAccountDialog;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.caldato.baseapp.TestUtil.dialogMessage;
import static com.caldato.baseapp.TestUtil.shownDialog;
import static com.caldato.baseapp.TestUtil.signInOnScreen;
import static com.caldato.baseapp.TestUtil.signUpOnScreen;
import static com.caldato.baseapp.TestUtil.text;
import static com.caldato.baseapp.TestUtil.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home and its popups. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void tapOnFreshPickOpensSliderOnIt() throws Exception {
        // Only create and start run here, so the progress bar can be checked before the fetch has
        // had a chance to finish.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create().start();
        HomeActivity home = controller.get();
        // The app's start marks the picks stale, so Home fetches them with the progress bar up.
        assertEquals(View.VISIBLE, home.findViewById(R.id.progress_bar).getVisibility());
        // Finishing the lifecycle lets the fetch complete and the list lay out its tiles.
        controller.postCreate(null).resume().visible();
        final TwoWayView picks = home.findViewById(R.id.freshPicks);
        // More than one child is needed so that position 1 exists to be tapped.
        waitWithClock(() -> picks.getChildCount() > 1);
        assertEquals(View.GONE, home.findViewById(R.id.progress_bar).getVisibility());

        GalleryRecipeItem tile = (GalleryRecipeItem) picks.getChildAt(1);
        // The click carries the adapter's own id for position 1, so Home builds the intent from
        // that position and its id.
        picks.performItemClick(tile, 1, picks.getItemIdAtPosition(1));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RecipesSliderActivity.class.getName(), next.getComponent().getClassName());

        // The slider is built from the very intent Home queued, so its extras decide which page
        // opens first.
        RecipesSliderActivity slider = Robolectric.buildActivity(RecipesSliderActivity.class, next).setup().get();
        final ViewPager pager = slider.findViewById(R.id.ingredients_pager);
        // The check on the current item only means something once the adapter holds at least two
        // pages.
        waitWithClock(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
        // The slider opens on index 1, the same position as the tapped tile.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Chicken Noodle Soup", tile.getRecipeModel().getLabel());
    }

    @Test
    public void picksYoungerThanADayAreReusedOlderOnesFetched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first Home runs a full fetch, which stores the picks and their update time for the
        // later activities.
        final ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        waitWithClock(() -> first.get().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        first.pause().stop();

        // At 23 hours old the stored picks count as fresh.
        SharedPreferencesUtil.setUpdateTimeFreshlyPicked(context, System.currentTimeMillis() - 23 * 3600000L);
        HomeActivity fresh = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Right after setup the bar is already gone and the adapter already holds 8 picks, so no
        // fetch ran and the stored rows were shown.
        assertEquals(View.GONE, fresh.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(8, ((TwoWayView) fresh.findViewById(R.id.freshPicks)).getAdapter().getCount());

        // At 25 hours old the picks are past a day, so this Home must fetch again.
        SharedPreferencesUtil.setUpdateTimeFreshlyPicked(context, System.currentTimeMillis() - 25 * 3600000L);
        final ActivityController<HomeActivity> old = Robolectric.buildActivity(HomeActivity.class).create().start();
        assertEquals(View.VISIBLE, old.get().findViewById(R.id.progress_bar).getVisibility());
        old.resume();
        waitWithClock(() -> old.get().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The stored update time is rewritten by the new fetch and now lies within the last
        // minute.
        assertTrue(SharedPreferencesUtil.getUpdateTimeFreshlyPicked(context) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void picksListNeverReadsTheCursorClosedUnderIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final TwoWayView picks = controller.get().findViewById(R.id.freshPicks);
        waitWithClock(() -> picks.getChildCount() > 1);
        // Restarted a day later with no connection: the new fetch fails at once.
        controller.pause().stop();
        SharedPreferencesUtil.setUpdateTimeFreshlyPicked(context, System.currentTimeMillis() - 25 * 3600000L);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so that it can be restored further down.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.restart().resume();
        // Selecting index 7, the last of the 8 picks, and laying the list out makes the adapter
        // bind rows at the end of its data.
        picks.setSelection(7);
        RecipeTest.layout(picks);
        // A fetch that fails with no connection still hides the progress bar.
        assertEquals(View.GONE, controller.get().findViewById(R.id.progress_bar).getVisibility());

        // Signing in while the stored picks are gone: the new query has no rows.
        shadowOf(cm).setActiveNetworkInfo(network);
        // A current update time makes the coming restart reuse the stored picks instead of
        // fetching them.
        SharedPreferencesUtil.setUpdateTimeFreshlyPicked(context, System.currentTimeMillis());
        controller.pause().stop().restart().resume();
        waitWithClock(() -> picks.getChildCount() > 1);
        // All recipe rows are deleted while the list is still showing them.
        DBUtil.executeDBRequest(new TableRecipes.DeleteRecipes());
        AppContext.getInstance().userDidLoggedIn("token", System.currentTimeMillis() + 3600000L, false);
        picks.setSelection(7);
        RecipeTest.layout(picks);
        // The list ends up with no children: it shows the empty result instead of reading rows
        // that are gone.
        assertEquals(0, picks.getChildCount());
    }

    @Test
    public void recycledTileShowsOnlyItsLastRecipesPhoto() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TwoWayView picks = home.findViewById(R.id.freshPicks);
        waitWithClock(() -> picks.getChildCount() > 1);
        // Indexes 6 and 7 are the last two of the 8 picks.
        RecipeModel first = (RecipeModel) picks.getAdapter().getItem(6);
        RecipeModel last = (RecipeModel) picks.getAdapter().getItem(7);
        // The last recipe's photo is loaded beforehand in its own tile, so it can be shown at once
        // when the test tile is rebound.
        final Bitmap lastPhoto = photo(home, last);
        // The tile is rebound to the last recipe, whose photo is at hand, before the first one's arrives.
        GalleryRecipeItem tile = new GalleryRecipeItem(home);
        tile.setRecipeModel(first);
        tile.loadIcon();
        tile.setRecipeModel(last);
        tile.loadIcon();
        // Loading the first recipe's photo elsewhere lets its load finish after the rebind; it
        // must not overwrite the tile.
        photo(home, first);
        ImageView image = tile.findViewById(R.id.gal_image);
        // assertSame requires the exact Bitmap object returned for the last recipe, not merely an
        // equal image.
        assertSame(lastPhoto, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /** Loads the recipe's photo in a tile of its own; returns it once shown. */
    private static Bitmap photo(HomeActivity home, RecipeModel recipe) throws Exception {
        // Each call uses a new tile, so one load cannot disturb the tile under test.
        GalleryRecipeItem tile = new GalleryRecipeItem(home);
        tile.setRecipeModel(recipe);
        tile.loadIcon();
        final ImageView image = tile.findViewById(R.id.gal_image);
        // The change of scale type to CENTER_CROP is the signal that the photo is shown; only then
        // is the drawable a BitmapDrawable holding it.
        waitWithClock(() -> image.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void contributeBlockOpensBrowser() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.contribute_block).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The block opens an ACTION_VIEW intent with an http address, which Android hands to a
        // browser.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http", next.getData().getScheme());
    }

    @Test
    public void noConnectionShowsDialogAndDropsProgress() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the whole Home setup runs offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The dialog is looked up by its fragment tag; both the dialog and the hidden bar are
        // checked.
        assertNotNull(shownDialog(home, "noConnectionDialog"));
        assertEquals(View.GONE, home.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void signedOutHomeOffersSignInAndSignUp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View popups = home.findViewById(R.id.popups);
        assertEquals(View.VISIBLE, popups.getVisibility());
        assertTrue(((ViewGroup) popups).getChildAt(0) instanceof SignInUpPopupView);
        // When signed out, the first popup child is the sign-in/sign-up view and the user picture
        // stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.ivUserPic).getVisibility());

        popups.findViewById(R.id.btnSignIn).performClick();
        // Each getNextStartedActivity call takes the intent off the queue, so the next check sees
        // the sign-up intent alone.
        assertEquals(SignInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        popups.findViewById(R.id.btnSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unconfirmedEmailPromptResendsConfirmation() throws Exception {
        // signUpOnScreen creates an account and returns its e-mail, which the popup is expected to
        // show.
        String email = signUpOnScreen();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ImageView userPic = home.findViewById(R.id.ivUserPic);
        assertEquals(View.VISIBLE, userPic.getVisibility());
        // The picture is visible at once, but its drawable arrives later, so the test waits for
        // it.
        waitWithClock(() -> userPic.getDrawable() != null);

        View popup = ((ViewGroup) home.findViewById(R.id.popups)).getChildAt(0);
        assertTrue(popup instanceof ProfileInfoPopupView);
        assertTrue(popupText(home).contains(email));

        popup.performClick();
        // The resend reply is shown in the dialog tagged errorDialog, even though its message is
        // the success string.
        waitWithClock(() -> shownDialog(home, "errorDialog") != null);
        assertEquals(home.getString(R.string.resend_email_success), dialogMessage(home, "errorDialog"));
    }

    @Test
    public void reactivatedAccountIsWelcomedBack() throws Exception {
        String email = signUpOnScreen();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = controller.get();
        // The dialog is shown directly on Home's fragment manager, and its button is clicked once
        // the dialog is up.
        new DeactivateAccountDialog().show(home.getSupportFragmentManager(), "deactivate");
        waitWithClock(() -> shownDialog(home, "deactivate") != null);
        shownDialog(home, "deactivate").getView().findViewById(R.id.btnDeactivate).performClick();
        // Deactivation completes only when AppContext reports that no user is logged in.
        waitWithClock(() -> !AppContext.getInstance().isUserLoggedIn());

        // Signing in again from the sign-in screen, with Home behind it.
        controller.pause().stop();
        signInOnScreen(null, email);
        controller.start().resume();

        // Right after the resume, the popup shows only the reactivation note.
        assertEquals(home.getString(R.string.account_reactivated), popupText(home));
        // The note gives way to the e-mail prompt after two seconds.
        waitWithClock(() -> popupText(home).contains(email));
    }

    /**
     * The profile text is read from inside the popups container, so whichever popup is first is
     * the one read.
     */
    private static String popupText(HomeActivity home) {
        return text(home.findViewById(R.id.popups), R.id.tvProfileInfo);
    }
}
