/*
 * Checks the rules under the search screens. These cover refine items' sent values and shown
 * names, how a SearchModel files each kind of filter, when a stored search is reused, how result
 * pages are stored, and how the history is shown and trimmed. Requests run directly through
 * TestUtil.call and DBUtil.executeDBRequest, and screens through SearchTest's open, nextStarted
 * and tap helpers. Reuse is detected by comparing the search model id carried to the results
 * screen.
 */
package com.caldato.baseapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.caldato.baseapp.custom.CancelableEditText;
import com.caldato.baseapp.http.impl.SearchRequest;
import com.caldato.baseapp.refine.CaloriesRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefines;
import com.caldato.baseapp.refine.IngredientsRefineItem;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TablePages;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.sqlite.TableSearches;
import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.SearchModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.caldato.baseapp.SearchTest.nextStarted;
import static com.caldato.baseapp.SearchTest.open;
import static com.caldato.baseapp.SearchTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules searching rests on: refine values, saved filters, the search cache, paging storage and
 * the history limit.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    @Test
    public void refineValuesAndNamesFollowTheBoundsGiven() {
        Context context = RuntimeEnvironment.getApplication();
        // In each row, 0 means no bound. Swapped bounds are put in order: 400 and 200 give
        // "200-400". A minimum alone gives "300-", a maximum alone gives "500", and no bounds give
        // empty text.
        String[][] cases = {
                // min, max, value sent, name shown
                {"200", "400", "200-400", "200-400 kcal"},
                {"400", "200", "200-400", "200-400 kcal"},
                {"300", "0", "300-", "Over 300 kcal"},
                {"0", "500", "500", "Under 500 kcal"},
                {"0", "0", "", ""}};
        for (String[] c : cases) {
            CaloriesRefineItem calories = calories(Integer.parseInt(c[0]), Integer.parseInt(c[1]));
            assertEquals(c[2], calories.getValue());
            assertEquals(c[3], calories.getDisplayName(context));
            // A calories item counts as selected exactly when its value is not empty.
            assertEquals(!c[2].isEmpty(), calories.isSelected());
        }
        // A new ingredients item has no limit: its value is empty and it is not selected.
        IngredientsRefineItem ingredients = new IngredientsRefineItem();
        assertEquals("", ingredients.getValue());
        assertFalse(ingredients.isSelected());
        ingredients.setMaxIngredientsCount(5);
        // The limit 5 is sent as "5" and shown as "Up to 5 ingredients".
        assertEquals("5", ingredients.getValue());
        assertEquals("Up to 5 ingredients", ingredients.getDisplayName(context));
    }

    @Test
    public void aSavedSearchKeepsEachKindOfFilterApart() {
        IngredientsRefineItem ingredients = new IngredientsRefineItem();
        ingredients.setMaxIngredientsCount(8);
        CheckBoxRefineItem lowCarb = new CheckBoxRefineItem(CheckBoxRefines.LOW_CARB);
        CheckBoxRefineItem glutenFree = new CheckBoxRefineItem(CheckBoxRefines.GLUTEN_FREE);
        // Four filters of different kinds go in; calories(600, 150) is swapped to 150-600.
        // getCalories and getIngredients give JSON text that fromJson reads back. Low-carb lands
        // among diet types and gluten-free among restrictions, each in its own field.
        SearchModel saved = new SearchModel(1L, "chicken", Arrays.asList(calories(600, 150), ingredients, lowCarb, glutenFree));
        assertEquals("150-600", CaloriesRefineItem.fromJson(saved.getCalories()).getValue());
        assertEquals("8", IngredientsRefineItem.fromJson(saved.getIngredients()).getValue());
        assertEquals(Arrays.asList("low-carb"), saved.getDietTypes());
        assertEquals(Arrays.asList("gluten-free"), saved.getRestrictions());

        // An empty filter list gives each field, but each is empty or unselected.
        SearchModel unfiltered = new SearchModel(1L, "chicken", new ArrayList<>());
        assertFalse(CaloriesRefineItem.fromJson(unfiltered.getCalories()).isSelected());
        assertFalse(IngredientsRefineItem.fromJson(unfiltered.getIngredients()).isSelected());
        assertEquals(Collections.emptyList(), unfiltered.getDietTypes());
        assertEquals(Collections.emptyList(), unfiltered.getRestrictions());
        // Text that is not JSON reads back as an unselected item rather than an error.
        assertFalse(CaloriesRefineItem.fromJson("not json").isSelected());

        // A null filter list leaves the filter fields null.
        SearchModel suggestion = new SearchModel(1L, "chicken", null);
        assertNull(suggestion.getFiltersString());
        assertNull(suggestion.getRestrictions());
    }

    @Test
    public void aCachedSearchIsNotReusedWithOtherFiltersOrWhenSignedIn() throws Exception {
        // The id of the stored search that the results screen opens on is used to tell whether a
        // search was reused.
        long plain = resultsOf("beef");
        List<CheckBoxRefineItem> diets = AppContext.getInstance().getDietFilter();
        for (CheckBoxRefineItem diet : diets) {
            // Selects only low-carb among the diet filters.
            diet.setSelected(diet.getValue().equals("low-carb"));
        }
        // The changed list is written back so that the next search uses it.
        AppContext.getInstance().setDietFilter(diets);
        long filtered = resultsOf("beef");
        // The same text with a diet filter gets a new search id, and the unfiltered search's row
        // is deleted.
        assertNotEquals(plain, filtered);
        assertNull(DBUtil.executeDBRequest(new TableSearches.GetSearchByID(plain)));

        AppContext.getInstance().clearAllFilters();
        // Without filters again, a new id comes back, since the earlier unfiltered row no longer
        // exists.
        long again = resultsOf("beef");
        assertNotEquals(filtered, again);
        TestUtil.signIn(TestUtil.newAccount());
        // After signing in, the cached search is not reused either.
        assertNotEquals(again, resultsOf("beef"));
    }

    @Test
    public void aSearchWithoutHitsIsNeverReusedAndMayHaveNoSuggestion() throws Exception {
        // Runs twice: the second "zzz" search must also end on ErrorActivity rather than reuse a
        // stored search.
        for (int i = 0; i < 2; i++) {
            open(SearchActivity.class, new Intent().putExtra(SearchActivity.ARG_SEARCH, "zzz"));
            Intent error = nextStarted(ErrorActivity.class);
            // No suggestion is offered for this text.
            assertNull(error.getStringExtra(ErrorActivity.ARG_RESUME_WITH_SUGGESTION));
            ErrorActivity screen = open(ErrorActivity.class, error);
            assertEquals(View.GONE, screen.findViewById(R.id.error_suggestion_text).getVisibility());
            // With no filters set, the clear-filters text is hidden too.
            assertEquals(View.GONE, screen.findViewById(R.id.error_clear_filters_text).getVisibility());
        }
    }

    @Test
    public void aPageFetchedAgainReplacesItAndANewSearchDropsTheOld() throws Exception {
        // Page 1 with id -1 starts a new search; the first element of the result is the
        // SearchModel.
        SearchModel search = (SearchModel) ((Object[]) TestUtil.call(new SearchRequest(1, -1, "salt", null)))[0];
        // "salt" has 26 hits in all.
        assertEquals(26, search.getElementsCount());
        for (int i = 0; i < 2; i++) {
            // Fetching page 2 of the same search twice keeps the search's id.
            Object[] result = (Object[]) TestUtil.call(new SearchRequest(2, search.getId(), "salt", null));
            assertEquals(search.getId(), ((SearchModel) result[0]).getId());
        }
        PageModel second = DBUtil.executeDBRequest(new TablePages.GetPageBySearchAndPageNumber(search, 2));
        // Page 2 spans recipes 20 to 26 after the first 20 on page 1.
        assertEquals(20L, (long) second.getFrom());
        assertEquals(26L, (long) second.getTo());
        Cursor recipes = DBUtil.executeDBRequest(new TableRecipes.GetRecipesCursorBySearch(search));
        // 26 recipes, not 32: fetching page 2 again replaced its 6 recipes rather than adding 6
        // more.
        assertEquals(26, recipes.getCount());
        recipes.close();

        // A new page-1 search for the same text gets a new id; the old search and its stored pages
        // are deleted.
        SearchModel fresh = (SearchModel) ((Object[]) TestUtil.call(new SearchRequest(1, -1, "salt", null)))[0];
        assertNotEquals(search.getId(), fresh.getId());
        assertNull(DBUtil.executeDBRequest(new TableSearches.GetSearchByID(search.getId())));
        assertNull(DBUtil.executeDBRequest(new TablePages.GetPageBySearchAndPageNumber(search, 2)));
    }

    @Test
    public void historyShowsTheNewestTenAndStartTrimsTheRest() throws Exception {
        for (int i = 1; i <= 12; i++) {
            // Stores 12 searches "dish1" to "dish12" whose first argument rises from 1000 to
            // 12000.
            DBUtil.executeDBRequest(new TableSearches.AddSearch(new SearchModel(i * 1000L, "dish" + i, null)));
        }
        // One more search, with empty text, carries the highest value of all.
        DBUtil.executeDBRequest(new TableSearches.AddSearch(new SearchModel(13000L, "", null)));
        HomeActivity home = open(HomeActivity.class, new Intent());
        CancelableEditText box = (CancelableEditText) home.findViewById(R.id.search_box);
        tap(box);
        // Idles the main looper for one second after the tap so the bar moves up and the history
        // appears.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListAdapter history = box.getAdapter();
        // 11 rows: the ten newest searches, with dish12 first and dish3 tenth, plus one more row
        // at the end. The empty-text search is not among them.
        assertEquals(11, history.getCount());
        assertEquals("dish12", ((SearchModel) history.getItem(0)).getSearch());
        assertEquals("dish3", ((SearchModel) history.getItem(9)).getSearch());

        // Closes the database and runs App.onCreate again, as a fresh app start would.
        DBUtil.close();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        List<String> kept = new ArrayList<>();
        // -1 lists every stored search.
        for (SearchModel search : DBUtil.executeDBRequest(new TableSearches.GetSearches(-1))) {
            kept.add(search.getSearch());
        }
        // Only dish3 to dish12 are kept: the empty search, dish1 and dish2 were trimmed at start.
        assertEquals(10, kept.size());
        assertTrue(kept.contains("dish3") && !kept.contains("dish2"));
    }

    // ---- helpers ----

    private static CaloriesRefineItem calories(int min, int max) {
        // Builds a calories item from the two bounds, in the order given.
        CaloriesRefineItem calories = new CaloriesRefineItem();
        calories.setMinCalories(min);
        calories.setMaxCalories(max);
        return calories;
    }

    /** Searches from SearchActivity; the id of the stored search the results screen is opened on. */
    private static long resultsOf(String text) throws Exception {
        open(SearchActivity.class, new Intent().putExtra(SearchActivity.ARG_SEARCH, text));
        // -1 comes back when the intent carries no search id.
        return nextStarted(RecipesActivity.class).getLongExtra(RecipesActivity.ARG_SEARCH_MODEL_ID, -1);
    }
}
