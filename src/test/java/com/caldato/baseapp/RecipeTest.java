/*
 * Drives the recipe screens end to end under Robolectric. Each test starts from a search or the
 * home screen, reads the intent the app starts, builds the next activity from it by hand, and
 * waits with TestUtil.waitFor until the loader hides. The helpers chain this way: searchGrid runs
 * SearchActivity, finishSearch opens the RecipesActivity grid it starts, tapTile captures the
 * slider intent, and startSlider builds RecipesSliderActivity from it. currentPage lays the
 * ViewPager out again and picks the child whose left edge equals the scroll offset, because the
 * pager also keeps neighbouring pages as children. childWithText walks the view tree to find rows
 * and tiles by their exact text.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.caldato.baseapp.custom.GalleryRecipeItem;
import com.caldato.baseapp.custom.RecipeViewTablet;
import com.caldato.baseapp.deeplink.SearchRecipeActivity;
import com.caldato.baseapp.utils.MD5;
import com.pinterest.pinit.PinItButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.caldato.baseapp.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recipe slider, its tabs, the source page, bookmarks, sharing and shared links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")   // tall enough to show a recipe's rows below its header
public class RecipeTest {

    @Test
    public void sliderSwipesThroughSearchAndLoadsNextPage() throws Exception {
        // Opens the slider on position 1 of the "salt" results. The first result page holds 20
        // recipes, so the pager starts with 20 pages.
        RecipesSliderActivity slider = openSlider(searchGrid("salt"), 1);
        final ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        assertEquals(20, pager.getAdapter().getCount());
        assertEquals("Lemon Roast Chicken", label(currentPage(pager)));
        // With smoothScroll false the pager jumps at once, so currentPage sees the new scroll
        // offset without an animation having to run.
        pager.setCurrentItem(2, false);
        assertEquals("Chicken Noodle Soup", label(currentPage(pager)));
        // The last recipe of the page asks for the next page of the search (26 recipes hold salt).
        pager.setCurrentItem(19, false);
        // Paging grows the adapter from 20 to 26, adding the 6 recipes of the second page.
        TestUtil.waitFor(() -> pager.getAdapter().getCount() == 26);
        // The current item stays at 19 after the adapter grows, so the user is not moved to
        // another recipe.
        assertEquals(19, pager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void tabletSliderOnFreshPicksHasPrevNextAndTryAlsoStrip() throws Exception {
        // setup runs create, start and resume, so the fresh picks strip begins loading.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TwoWayView picks = (TwoWayView) home.findViewById(R.id.freshPicks);
        // Waits for more than one child because the click below targets child 1.
        TestUtil.waitFor(() -> picks.getAdapter() != null && picks.getChildCount() > 1);
        // The click on position 1 makes the home screen start the slider; its intent is read back
        // from the home activity's shadow.
        picks.performItemClick(picks.getChildAt(1), 1, 1);
        RecipesSliderActivity slider = startSlider(shadowOf(home).getNextStartedActivity());
        final ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        // Fresh picks give 8 pages, and the tapped position becomes the pager's current item.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        RecipeViewTablet page = (RecipeViewTablet) currentPage(pager);
        assertEquals("Chicken Noodle Soup", label(page));
        // btn_next on a tablet page moves the pager forward by one.
        page.findViewById(R.id.btn_next).performClick();
        assertEquals(2, pager.getCurrentItem());
        // The page is fetched again after each move because the pager now shows a different child.
        page = (RecipeViewTablet) currentPage(pager);
        // Two taps of prev from item 2 bring the pager to item 0.
        page.findViewById(R.id.btn_prev).performClick();
        page.findViewById(R.id.btn_prev).performClick();
        page = (RecipeViewTablet) currentPage(pager);
        assertEquals(0, pager.getCurrentItem());
        // On the first page prev is disabled and next stays enabled.
        assertFalse(page.findViewById(R.id.btn_prev).isEnabled());
        assertTrue(page.findViewById(R.id.btn_next).isEnabled());

        // The try-also strip holds 8 tiles.
        TwoWayView tryAlso = (TwoWayView) slider.findViewById(R.id.tryAlsoView);
        assertEquals(8, tryAlso.getAdapter().getCount());
        // For a TwoWayView, childWithText returns the strip's direct child, so the whole tile is
        // clicked and passed to getPositionForView, not the text view inside it.
        View tile = childWithText(tryAlso, "Chocolate Brownies");
        tryAlso.performItemClick(tile, tryAlso.getPositionForView(tile), 0);
        // Tapping a tile moves the pager to that recipe. Next is disabled there, so this recipe is
        // the last page.
        assertEquals("Chocolate Brownies", label(currentPage(pager)));
        assertFalse(currentPage(pager).findViewById(R.id.btn_next).isEnabled());

        // A page given another recipe on its nutrition tab: back to the ingredients, with one footer,
        // and the icon of the source it showed goes with its request.
        page = (RecipeViewTablet) currentPage(pager);
        // The source icon is the left compound drawable of source_view, which is index 0 of
        // getCompoundDrawables (left, top, right, bottom).
        final TextView source = page.findViewById(R.id.source_view);
        TestUtil.waitFor(() -> source.getCompoundDrawables()[0] != null);
        // The page is switched to the nutrition tab first, so the switch back to ingredients on
        // setRecipe is exercised.
        page.findViewById(R.id.btn_recipeCalories).performClick();
        // Each GalleryRecipeItem tile carries its RecipeModel, which is handed straight to the
        // page.
        page.setRecipe(((GalleryRecipeItem) childWithText(tryAlso, "Baked Salmon with Dill")).getRecipeModel());
        // The old recipe's icon is cleared as soon as the new recipe is set, before the new icon
        // has loaded.
        assertNull(source.getCompoundDrawables()[0]);
        assertTrue(((RadioButton) page.findViewById(R.id.btn_recipeIngredients)).isChecked());
        // Exactly one footer means setRecipe does not stack a second footer on the ingredients
        // list.
        assertEquals(1, ((ExpandableListView) page.findViewById(R.id.list)).getFooterViewsCount());
        // The new recipe's icon then arrives in the same slot.
        TestUtil.waitFor(() -> source.getCompoundDrawables()[0] != null);
    }

    @Test
    public void tickedIngredientStaysInShoppingListAndInstructionsOpenSource() throws Exception {
        RecipesActivity grid = searchGrid("chicken curry");
        // The slider intent is kept so that the same recipe can be opened again after the restart.
        Intent sliderIntent = tapTile(grid, 0);
        RecipesSliderActivity slider = startSlider(sliderIntent);
        View page = currentPage((ViewPager) slider.findViewById(R.id.ingredients_pager));
        // Ingredient rows are CheckBoxes, found by their full line of text.
        CheckBox onion = (CheckBox) childWithText(page, "1 onion, chopped");
        assertFalse(onion.isChecked());
        // Ticking the line puts the ingredient on the shopping list.
        onion.performClick();

        // After a restart the shopping list is read back from its file.
        TestUtil.restartAppContext();
        slider = startSlider(sliderIntent);
        page = currentPage((ViewPager) slider.findViewById(R.id.ingredients_pager));
        // Only the ticked line comes back checked; the garlic line was never touched and stays
        // clear.
        assertTrue(((CheckBox) childWithText(page, "1 onion, chopped")).isChecked());
        assertFalse(((CheckBox) childWithText(page, "2 cloves garlic")).isChecked());

        // Instructions start an ACTION_VIEW intent on the recipe page, handing it to whatever app
        // views links rather than to the app's WebActivity.
        page.findViewById(R.id.btnInstructions).performClick();
        Intent browser = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.caldato.com/recipe/chicken-curry", browser.getDataString());
    }

    @Test
    public void nutritionTabShowsPerServingValuesAndFollowsServings() throws Exception {
        RecipesSliderActivity slider = openSlider(searchGrid("chicken curry"), 0);
        ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        View page = currentPage(pager);
        CheckBox nutritionTab = (CheckBox) page.findViewById(R.id.btn_recipeCalories);
        // The tab label gives calories per serving: 1244 kcal / 4 servings = 311.
        assertEquals("311 calories", nutritionTab.getText().toString());
        nutritionTab.performClick();
        page = currentPage(pager);

        // 1244 kcal, 62.2 % of the daily energy and 68 g fat over 4 servings.
        assertEquals("311", text(page, R.id.nutrition_calories));
        // The daily share is also per serving: 62.2 % / 4 ≈ 15.6, shown as 15%.
        assertEquals("15%", text(page, R.id.dailyValue));
        // The bar weights give each macronutrient's share of the energy. They add up to 99, not
        // 100, so each share is worked out on its own.
        assertEquals(56f, ((LinearLayout.LayoutParams) page.findViewById(R.id.imgProteinBar).getLayoutParams()).weight, 0f);
        assertEquals(13f, ((LinearLayout.LayoutParams) page.findViewById(R.id.imgCarbBar).getLayoutParams()).weight, 0f);
        assertEquals(30f, ((LinearLayout.LayoutParams) page.findViewById(R.id.imgFatBar).getLayoutParams()).weight, 0f);
        // assertRow finds the nutrient's name and reads the amount and daily columns from that
        // row.
        assertRow(page, "Fat", "17g", "26%");
        ExpandableListView list = (ExpandableListView) page.findViewById(R.id.list);
        // Expanding group 1 brings in the Saturated and Polyunsaturated rows.
        list.expandGroup(1);
        // The page is fetched again so the expanded rows are laid out before they are searched.
        page = currentPage(pager);
        assertRow(page, "Saturated", "6g", "30%");
        // Polyunsaturated fat has an amount but an empty daily column.
        assertRow(page, "Polyunsaturated", "3.4g", "");

        EditText servings = (EditText) page.findViewById(R.id.nutrition_servings);
        servings.setText("1");
        // The new servings count takes effect through the editor's Done action.
        servings.onEditorAction(EditorInfo.IME_ACTION_DONE);
        page = currentPage(pager);
        // With 1 serving the whole 1244 kcal shows, with a thousands separator; fat goes from 17 g
        // to 68 g and from 26% to 105%.
        assertEquals("1,244", text(page, R.id.nutrition_calories));
        assertEquals("62%", text(page, R.id.dailyValue));
        assertRow(page, "Fat", "68g", "105%");
        assertRow(page, "Saturated", "24g", "119%");
    }

    @Test
    public void sourceOpensWebPageWithMailLinksAndSearchBar() throws Exception {
        RecipesSliderActivity slider = openSlider(searchGrid("chicken curry"), 0);
        // Tapping the source line opens the recipe page inside the app's WebActivity.
        currentPage((ViewPager) slider.findViewById(R.id.ingredients_pager)).findViewById(R.id.source_view).performClick();
        Intent intent = shadowOf(slider).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.webView);
        // The web view loads the recipe's page URL from the intent.
        assertEquals("https://www.caldato.com/recipe/chicken-curry", shadowOf(webView).getLastLoadedUrl());
        // The WebViewClient takes over mailto links: it returns true and starts a mail intent
        // instead of loading the link.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:chef@example.com"));
        Intent mail = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:chef@example.com", mail.getDataString());

        ((EditText) web.findViewById(R.id.search_box)).setText("beef");
        // The web screen's own search bar starts SearchActivity with the typed text in ARG_SEARCH.
        web.findViewById(R.id.search_button).performClick();
        Intent search = shadowOf(web).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("beef", search.getStringExtra(SearchActivity.ARG_SEARCH));
    }

    @Test
    public void signedInBookmarkIsSavedListedInMyRecipesAndRemoved() throws Exception {
        // Signs in a fresh account through the sign-in screen before anything is bookmarked.
        TestUtil.signInOnScreen(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), TestUtil.newAccount());
        RecipesSliderActivity slider = openSlider(searchGrid("beef stew"), 0);
        ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        // save_remove_plate toggles the bookmark. Once the recipe is saved, the label offers
        // Remove.
        currentPage(pager).findViewById(R.id.save_remove_plate).performClick();
        assertEquals("Remove", text(currentPage(pager), R.id.tvBookmarked));

        // Menu, My recipes: the server's list of bookmarks.
        slider.onMenuPressed(null);
        // onMenuPressed shows the menu dialog through a fragment transaction. Idling the main
        // looper commits it, so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        View menu = slider.getSupportFragmentManager().findFragmentByTag("menuDialog").getView();
        // The dialog is laid out so that any adapter-backed rows are created before childWithText
        // walks them.
        layout(menu);
        // The "My recipes" text may not carry the click listener itself, so clickable climbs to
        // the nearest parent that does.
        clickable(childWithText(menu, "My recipes")).performClick();
        // The menu item starts SearchActivity, and finishSearch runs it through to the loaded
        // grid.
        RecipesActivity mine = finishSearch(shadowOf(slider).getNextStartedActivity());
        GridView gridView = (GridView) mine.findViewById(R.id.res_gridView);
        // Exactly one bookmark: the stew saved above.
        assertEquals(1, gridView.getAdapter().getCount());

        RecipesSliderActivity mySlider = openSlider(mine, 0);
        pager = (ViewPager) mySlider.findViewById(R.id.ingredients_pager);
        assertEquals("Beef Stew", label(currentPage(pager)));
        // Removing the bookmark from the My recipes slider turns the label back to Save.
        currentPage(pager).findViewById(R.id.save_remove_plate).performClick();
        assertEquals("Save", text(currentPage(pager), R.id.tvBookmarked));

        // Back from a changed My recipes list searches it again: now empty, with the add-recipe cell.
        mySlider.onBackPressed();
        // Back starts a fresh search of My recipes instead of simply returning to the old grid.
        mine = finishSearch(shadowOf(mySlider).getNextStartedActivity());
        assertEquals(0, ((GridView) mine.findViewById(R.id.res_gridView)).getAdapter().getCount());
        View addRecipe = mine.findViewById(R.id.addRecipeItem);
        // With no results, the grid shows the add-recipe cell.
        assertEquals(View.VISIBLE, addRecipe.getVisibility());
        addRecipe.performClick();
        // The add-recipe cell searches the freshly picked set.
        assertEquals("freshly picked", shadowOf(mine).getNextStartedActivity().getStringExtra(SearchActivity.ARG_SEARCH));
    }

    @Test
    public void signedOutBookmarkSignsInFirstThenSaves() throws Exception {
        // The account exists but is not signed in yet.
        String email = TestUtil.newAccount();
        // A controller is kept so the slider's lifecycle can be driven by hand around the sign-in
        // screen.
        ActivityController<RecipesSliderActivity> controller = Robolectric.buildActivity(RecipesSliderActivity.class,
                tapTile(searchGrid("beef stew"), 0)).setup();
        final RecipesSliderActivity slider = controller.get();
        ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        TestUtil.waitFor(() -> slider.findViewById(R.id.loader).getVisibility() == View.GONE);
        // Signed out, the tap leaves the label on Save and starts SignInActivity instead.
        currentPage(pager).findViewById(R.id.save_remove_plate).performClick();
        assertEquals("Save", text(currentPage(pager), R.id.tvBookmarked));
        Intent signInIntent = shadowOf(slider).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());

        // The slider is paused and stopped while sign-in covers it.
        controller.pause().stop();
        TestUtil.signInOnScreen(signInIntent, email);
        // On the return through restart and resume, the pending save goes through and the label
        // turns to Remove.
        controller.restart().resume();
        TestUtil.waitFor(() -> slider.findViewById(R.id.loader).getVisibility() == View.GONE);
        assertEquals("Remove", text(currentPage(pager), R.id.tvBookmarked));
        // The recipe is now on the server's My recipes list.
        GridView mine = (GridView) finishSearch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchActivity.ARG_SEARCH, "my recipes")).findViewById(R.id.res_gridView);
        assertEquals(1, mine.getAdapter().getCount());
    }

    @Test
    public void shareSendsIntentsAndThanksOnReturn() throws Exception {
        // An e-mail app to answer mailto: links, so the e-mail button shows.
        ResolveInfo mailApp = new ResolveInfo();
        // Registers a fake mail app that answers ACTION_SENDTO on mailto:, so the package manager
        // reports a mail handler.
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "example.mail";
        mailApp.activityInfo.name = "example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        ActivityController<RecipesSliderActivity> controller = Robolectric.buildActivity(RecipesSliderActivity.class,
                tapTile(searchGrid("chicken curry"), 0)).setup();
        final RecipesSliderActivity slider = controller.get();
        TestUtil.waitFor(() -> slider.findViewById(R.id.loader).getVisibility() == View.GONE);
        String link = "https://www.caldato.com/recipe/chicken-curry";

        // share opens the share popup and returns the intent that the chosen button starts.
        Intent email = share(slider, R.id.btnEmail);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Chicken Curry", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I found this recipe: " + link, email.getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM points at a local copy of the recipe picture.
        File picture = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The picture file is named after the MD5 hash of the image URL plus ".jpg".
        assertEquals(MD5.getMd5Hash("https://www.caldato.com/img/chicken-curry.png") + ".jpg", picture.getName());
        // The file is not empty, so the picture was actually written before sharing.
        assertTrue(picture.length() > 0);
        // Returning from the share through stop, restart and resume shows the thank-you dialog.
        controller.pause().stop().restart().resume();
        assertNotNull(slider.getSupportFragmentManager().findFragmentByTag("thankYouDialog"));
        // It closes by itself after two seconds.
        TestUtil.waitFor(() -> slider.getSupportFragmentManager().findFragmentByTag("thankYouDialog") == null
                && slider.findViewById(R.id.loader).getVisibility() == View.GONE);

        // SMS uses smsto: data with the recipe name and link in the "sms_body" extra.
        Intent sms = share(slider, R.id.btnSms);
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Chicken Curry: " + link, sms.getStringExtra("sms_body"));
        // More wraps the send intent in a chooser. The inner intent carries the same picture file
        // as the e-mail share.
        Intent more = share(slider, R.id.btnMore);
        assertEquals(Intent.ACTION_CHOOSER, more.getAction());
        Intent chosen = more.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(picture.getPath(), ((Uri) chosen.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // This button's intent is tied to one package through getPackage.
        assertEquals("com.google.android.apps.plus", share(slider, R.id.btnGooglePlus).getPackage());
        assertEquals(link, share(slider, R.id.btnFacebook).getStringExtra(Intent.EXTRA_TEXT));
        // The pin intent carries the link as text and the image URL in PinItButton's extra.
        Intent pin = share(slider, R.id.btnPinit);
        assertEquals(link, pin.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://www.caldato.com/img/chicken-curry.png", pin.getStringExtra(PinItButton.EXTRA_IMAGE_URL));
    }

    @Test
    public void sharedLinkOpensSliderAndBackGoesHome() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("edamam-search://chicken-curry"));
        // Resolves the link through the manifest to see which activity takes it and with which
        // flags.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(SearchRecipeActivity.class.getName(), info.name);
        // A passing screen: Back from the slider goes past it.
        assertEquals(ActivityInfo.FLAG_NO_HISTORY, info.flags & ActivityInfo.FLAG_NO_HISTORY);
        // SearchRecipeActivity looks the shared recipe up and then starts the slider.
        final SearchRecipeActivity entry = Robolectric.buildActivity(SearchRecipeActivity.class, link).setup().get();
        // peekNextStartedActivity leaves the intent queued for the getNextStartedActivity call
        // below.
        TestUtil.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        RecipesSliderActivity slider = startSlider(shadowOf(entry).getNextStartedActivity());
        ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        // The shared recipe first, then the five recipes sharing a word of its name.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Chicken Curry", label(currentPage(pager)));
        // Back from the nav bar starts HomeActivity and finishes the slider.
        slider.onNavBarBackPressed(null);
        assertEquals(HomeActivity.class.getName(), shadowOf(slider).getNextStartedActivity().getComponent().getClassName());
        assertTrue(slider.isFinishing());
    }

    // ---- helpers ----

    /** Searches the text through SearchActivity and returns the results grid once filled. */
    static RecipesActivity searchGrid(String text) throws Exception {
        return finishSearch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchActivity.ARG_SEARCH, text));
    }

    /** Runs the SearchActivity of the intent and returns the grid it opens, loaded. */
    static RecipesActivity finishSearch(Intent intent) throws Exception {
        // setup runs the search, which finishes by starting the results grid.
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Peeking leaves the intent queued, and getNextStartedActivity then takes it off the
        // queue.
        TestUtil.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        final RecipesActivity grid = Robolectric.buildActivity(RecipesActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // The loader going to GONE marks the grid as filled.
        TestUtil.waitFor(() -> grid.findViewById(R.id.loader).getVisibility() == View.GONE);
        return grid;
    }

    /** Taps a tile of the grid; returns the slider intent it starts. */
    static Intent tapTile(RecipesActivity grid, int position) {
        GridView gridView = (GridView) grid.findViewById(R.id.res_gridView);
        // No item view is passed; the position doubles as the item id.
        gridView.performItemClick(null, position, position);
        // getNextStartedActivity removes the intent from the shadow's queue, so each start is read
        // only once.
        return shadowOf(grid).getNextStartedActivity();
    }

    static RecipesSliderActivity openSlider(RecipesActivity grid, int position) throws Exception {
        // Taps the tile at the position and starts the slider that the tap asks for, waiting until
        // it has loaded.
        return startSlider(tapTile(grid, position));
    }

    static RecipesSliderActivity startSlider(Intent intent) throws Exception {
        final RecipesSliderActivity slider = Robolectric.buildActivity(RecipesSliderActivity.class, intent).setup().get();
        // Waits for the slider's loader to hide, so the pager has its pages.
        TestUtil.waitFor(() -> slider.findViewById(R.id.loader).getVisibility() == View.GONE);
        return slider;
    }

    /** Opens the share popup of the current recipe, taps a button and returns the intent it starts. */
    private static Intent share(final RecipesSliderActivity slider, int button) throws Exception {
        // share_plate opens a PopupWindow, which is found as the application's latest popup.
        currentPage((ViewPager) slider.findViewById(R.id.ingredients_pager)).findViewById(R.id.share_plate).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(button).performClick();
        // The started intent is waited for rather than read at once.
        TestUtil.waitFor(() -> shadowOf(slider).peekNextStartedActivity() != null);
        return shadowOf(slider).getNextStartedActivity();
    }

    /** Lays the view out again at its size, as the next frame would. */
    static void layout(View view) {
        View root = view.getRootView();
        // Measures the root at exactly its current width and height, then lays it out in its
        // current bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** The page the pager shows: the child laid out where the pager is scrolled to. */
    static View currentPage(ViewPager pager) {
        // Layout first, so child positions and the scroll offset reflect the last setCurrentItem.
        layout(pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side, so the shown page is the one whose left equals scrollX. For
            // example, item 2 of pages that are w wide with no page margin sits at left 2w, and
            // scrollX is 2w.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Fails the test when no child lines up with the scroll offset.
        throw new AssertionError("no current page");
    }

    static String label(View page) {
        // The recipe's title is read from recipe_name.
        return text(page, R.id.recipe_name);
    }

    /** The shown view (or its row) whose text is the given text. */
    static View childWithText(View root, String text) {
        // Only an exact, whole-text match counts. The search is depth-first, so the first match in
        // child order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = childWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    // Inside a TwoWayView the strip's direct child (the tile) is returned in place
                    // of the text view nested in it; everywhere else the matching TextView itself
                    // is returned.
                    return root instanceof TwoWayView ? ((ViewGroup) root).getChildAt(i) : found;
                }
            }
        }
        // Null when no view in the tree has the text.
        return null;
    }

    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            // Walks up the parents until one has a click listener.
            view = (View) view.getParent();
        }
        return view;
    }

    /** A nutrient row shows the per-serving amount and daily percentage. */
    private static void assertRow(View page, String nutrient, String amount, String daily) {
        // The row is the direct parent of the nutrient's name view.
        View row = (View) childWithText(page, nutrient).getParent();
        // The amount and daily percentage are looked up by id inside that row only.
        assertEquals(amount, text(row, R.id.nut_list_quantity));
        assertEquals(daily, text(row, R.id.nut_list_dv));
    }
}
