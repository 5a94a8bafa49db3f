/*
 * Robolectric tests check the rules under the recipe screens: which result page the slider asks
 * for, how bookmarks follow sign-in and the network, how the servings field falls back and
 * restores, how DecimalUtil formats numbers, how RecipeModel parses JSON and survives parceling,
 * and how the shopping list persists. The screen tests reuse RecipeTest helpers that open a search
 * grid, tap a tile and start the slider, then read the current pager page after each change. The
 * paging test changes the stored SearchModel before the slider starts, so the slider reads the
 * altered count. The shopping-list test restarts AppContext with TestUtil.restartAppContext so
 * that each check reads the state back from the file.
 */
package com.caldato.baseapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.caldato.baseapp.http.model.NutrientInfo;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.sqlite.TableSearches;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.sqlite.model.SearchModel;
import com.caldato.baseapp.utils.DecimalUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import static com.caldato.baseapp.RecipeTest.currentPage;
import static com.caldato.baseapp.RecipeTest.layout;
import static com.caldato.baseapp.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the recipe screens: paging, bookmarks and sign-in state, nutrition math, recipe
 * parsing and the shopping-list file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RecipeRulesTest {

    @Test
    public void lastRecipeAsksForThePageAfterItsOwn() throws Exception {
        // 21 recipes hold "tbsp"; the server is taken to report more, so paging goes on past page 2.
        Intent intent = RecipeTest.tapTile(RecipeTest.searchGrid("tbsp"), 0);
        SearchModel search = DBUtil.executeDBRequest(new TableSearches.GetSearchByID(
                intent.getLongExtra(RecipesSliderActivity.ARG_SEARCH_MODEL_ID, -1)));
        // Saving a count of 45 before the slider starts makes it believe more results exist than
        // the 21 local ones.
        search.setElementsCount(45);
        DBUtil.executeDBRequest(new TableSearches.UpdateSearch(search));
        RecipesSliderActivity slider = RecipeTest.startSlider(intent);
        final ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        // Moving to index 19 starts a request for page 2, and the test waits for the 21st recipe
        // to arrive.
        pager.setCurrentItem(19, false);
        assertEquals(2, askedPage(slider));
        TestUtil.waitFor(() -> pager.getAdapter().getCount() == 21);

        // The last recipe is the only one of page 2; the one before it is on page 1.
        pager.setCurrentItem(20, false);
        // Moving to index 20 asks for page 3.
        assertEquals(3, askedPage(slider));
        final FragmentManager fragments = slider.getSupportFragmentManager();
        // Waiting for the request fragment to go lets the page-3 request end before the test
        // finishes.
        TestUtil.waitFor(() -> fragments.findFragmentByTag("TAG_SEARCH_REQUEST") == null);
    }

    @Test
    public void signingOutRedrawsBookmarksOfSliderAndGrid() throws Exception {
        TestUtil.signInOnScreen(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), TestUtil.newAccount());
        RecipesSliderActivity slider = RecipeTest.openSlider(RecipeTest.searchGrid("beef stew"), 0);
        ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        currentPage(pager).findViewById(R.id.save_remove_plate).performClick();
        // A second grid for the same query shows whether the saved bookmark reaches the search
        // results too.
        GridView grid = (GridView) RecipeTest.searchGrid("beef stew").findViewById(R.id.res_gridView);
        layout(grid);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.ivBookmarked).getVisibility());
        assertEquals("Remove", text(currentPage(pager), R.id.tvBookmarked));

        AppContext.getInstance().logoutUser();
        // The slider page updates on logout without a new layout, while the grid below only
        // changes once it is laid out again.
        assertEquals("Save", text(currentPage(pager), R.id.tvBookmarked));
        layout(grid);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.ivBookmarked).getVisibility());
    }

    @Test
    public void bookmarkIsRevertedWithMessageWhenOffline() throws Exception {
        TestUtil.signInOnScreen(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), TestUtil.newAccount());
        RecipesSliderActivity slider = RecipeTest.openSlider(RecipeTest.searchGrid("beef stew"), 0);
        ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed after the slider has opened, so only the bookmark click runs
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        currentPage(pager).findViewById(R.id.save_remove_plate).performClick();
        // The label returns to Save and a toast explains the failure, so the saved state shown is
        // rolled back.
        assertEquals("Save", text(currentPage(pager), R.id.tvBookmarked));
        assertEquals("Could not save the recipe.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servingsFallBackWhenInvalidAndBackRestoresThem() throws Exception {
        RecipesSliderActivity slider = RecipeTest.openSlider(RecipeTest.searchGrid("chicken curry"), 0);
        ViewPager pager = (ViewPager) slider.findViewById(R.id.ingredients_pager);
        currentPage(pager).findViewById(R.id.btn_recipeCalories).performClick();
        EditText servings = (EditText) currentPage(pager).findViewById(R.id.nutrition_servings);

        servings.setText("0");
        // An invalid count of 0 confirmed with Done is replaced by 4 servings and 311 calories.
        servings.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The page is read again after each change, because the rebuilt page may hold new views.
        View page = currentPage(pager);
        assertEquals("4", text(page, R.id.nutrition_servings));
        assertEquals("311", text(page, R.id.nutrition_calories));

        servings = (EditText) page.findViewById(R.id.nutrition_servings);
        // An up touch starts a new edit before 2 is typed.
        servings.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        servings.setText("2");
        // Back, caught before the IME handles it, discards the typed 2 and restores the 4 servings
        // and 311 calories.
        servings.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        page = currentPage(pager);
        assertEquals("4", text(page, R.id.nutrition_servings));
        assertEquals("311", text(page, R.id.nutrition_calories));
    }

    @Test
    public void significantValueRoundsToWholeNumbersWithFixedSeparators() {
        Locale locale = Locale.getDefault();
        // The default locale is set to German, whose own separators differ, to show that the
        // output does not use them.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 1244.0 gives 1,244, 10.4 and 9.6 both give 10, and 1.3 keeps its decimal as 1.3.
            assertEquals("1,244", DecimalUtil.getSignificantValue(1244.0));
            assertEquals("10", DecimalUtil.getSignificantValue(10.4));
            assertEquals("10", DecimalUtil.getSignificantValue(9.6));
            assertEquals("0", DecimalUtil.getSignificantValue(0));
            assertEquals("1.3", DecimalUtil.getSignificantValue(1.3));
        } finally {
            // The locale is restored in finally so that later tests do not run under German
            // defaults.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void recipeParsingSkipsMissingAndBadValues() throws Exception {
        RecipeModel recipe = RecipeModel.fromJSONObject(new JSONObject("{\"uri\":\"u1\",\"label\":null,"
                + "\"calories\":900,\"yield\":3,\"totalDaily\":{\"FAT\":{\"quantity\":5}},"
                + "\"digest\":[{\"label\":\"Fat\",\"total\":30,\"sub\":[{\"label\":\"Saturated\",\"total\":9}]},"
                + "{\"label\":\"Sugar\",\"total\":\"much\"},{\"label\":\"Protein\",\"total\":12},"
                + "{\"label\":\"Fat\",\"total\":31}]}"));
        assertNull(recipe.getLabel());
        // The FAT entry under totalDaily does not make the daily value nonzero.
        assertEquals(0, recipe.getDaily(), 0);
        // 900 calories over a yield of 3 gives 300 per serving.
        assertEquals(300, recipe.getCaloriesPerServing(), 0);
        assertTrue(recipe.getIngredientLines().isEmpty());
        // The unreadable nutrient is left out; the repeated label keeps its place with the later value.
        assertEquals(2, recipe.getNutrients().size());
        NutrientInfo fat = recipe.getNutrientInfo(0);
        assertEquals(31, fat.getTotal(), 0);
        // The later Fat entry has no sub list, so its place keeps no sub-elements.
        assertNull(fat.getSubElements());
        assertEquals("Protein", recipe.getNutrientInfo(1).getLabel());
        // An unreadable nutrient is only skipped, but unreadable calories make fromJSONObject
        // return null for the whole recipe.
        assertNull(RecipeModel.fromJSONObject(new JSONObject("{\"uri\":\"u2\",\"calories\":\"many\"}")));
    }

    @Test
    public void aRecipeWhoseDataRowIsGoneStillParcels() throws Exception {
        Intent intent = RecipeTest.tapTile(RecipeTest.searchGrid("salt"), 0);
        RecipeModel recipe = DBUtil.executeDBRequest(new TableRecipes.GetRecipeByID(
                intent.getLongExtra(RecipesSliderActivity.ARG_RECIPE_MODEL_ID, -1)));
        // Deleting every recipe row shows that parceling depends only on the in-memory model.
        DBUtil.executeDBRequest(new TableRecipes.DeleteRecipes());
        Parcel parcel = Parcel.obtain();
        recipe.writeToParcel(parcel, 0);
        // The parcel is rewound so that reading starts at the first value written.
        parcel.setDataPosition(0);
        assertEquals(recipe.getLabel(), RecipeModel.CREATOR.createFromParcel(parcel).getLabel());
        parcel.recycle();
    }

    @Test
    public void aNullDecimalComesBackFromAParcelAsNull() {
        Parcel parcel = Parcel.obtain();
        // A null decimal has to be written in a form that readFromParcel can tell apart from a
        // number.
        DecimalUtil.writeToParcel(null, parcel);
        parcel.setDataPosition(0);
        assertNull(DecimalUtil.readFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void shoppingListFileKeepsLinesPerRecipeAndSurvivesABadFile() throws Exception {
        // Recipes built from a bare uri are enough to key shopping-list lines.
        RecipeModel curry = RecipeModel.fromJSONObject(new JSONObject("{\"uri\":\"curry\"}"));
        RecipeModel stew = RecipeModel.fromJSONObject(new JSONObject("{\"uri\":\"stew\"}"));
        AppContext.getInstance().addIngredientToShoppingList("1 onion", curry);
        AppContext.getInstance().addIngredientToShoppingList("1 onion", stew);
        AppContext.getInstance().addIngredientToShoppingList("salt", stew);
        // Removing the onion for curry leaves stew's onion in place, because each line is kept per
        // recipe.
        AppContext.getInstance().removeIngredientFromShoppingList("1 onion", curry);

        // The restart makes AppContext read its state back, so these checks test what was saved.
        TestUtil.restartAppContext();
        assertFalse(AppContext.getInstance().isIngredientChecked("1 onion", curry));
        assertTrue(AppContext.getInstance().isIngredientChecked("1 onion", stew));
        assertTrue(AppContext.getInstance().isIngredientChecked("salt", stew));

        // The shopping-list file under the app's files directory is overwritten with text that is
        // not a list.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "Data/shoppingList"))) {
            out.write("not a list".getBytes());
        }
        TestUtil.restartAppContext();
        // The bad file loads as an empty list rather than failing the restart.
        assertFalse(AppContext.getInstance().isIngredientChecked("salt", stew));
        AppContext.getInstance().addIngredientToShoppingList("salt", stew);
        TestUtil.restartAppContext();
        // Adding a line after the bad load writes a readable list again, which survives a further
        // restart.
        assertTrue(AppContext.getInstance().isIngredientChecked("salt", stew));
    }

    /** The page number of the search request the slider has just started. */
    private static long askedPage(RecipesSliderActivity slider) {
        FragmentManager fragments = slider.getSupportFragmentManager();
        // Pending transactions are run so that the request fragment added by the page change can
        // be found.
        fragments.executePendingTransactions();
        Fragment request = fragments.findFragmentByTag("TAG_SEARCH_REQUEST");
        return request.getArguments().getLong("ARG_PAGE");
    }
}
