/*
 * Drives searching from the screens. A query starts at the home search box, its suggestions or a
 * refine dialog, and each step reads the started intent and opens the next activity by hand.
 * SearchActivity leads to RecipesActivity on hits and to ErrorActivity on none. Filters live in
 * AppContext and are set or cleared between steps, so they carry into later searches. nextStarted
 * takes intents off the application's queue of started activities, so the starts are read in the
 * order they happen.
 */
package com.caldato.baseapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caldato.baseapp.custom.CancelableEditText;
import com.caldato.baseapp.custom.SearchBar;
import com.caldato.baseapp.dialogs.RefineDialog;
import com.caldato.baseapp.refine.CaloriesRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefineItem;
import com.caldato.baseapp.refine.RefineItem;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TableSearches;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.sqlite.model.SearchModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.caldato.baseapp.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Search with suggestions, refine, history, no results, paging.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void typingSuggestsAndASearchShowsTheGridThenIsReusedSignedOut() throws Exception {
        // Signs in a new account together with the chicken-curry page, the recipe that shows as
        // bookmarked below.
        TestUtil.signIn(TestUtil.newAccount(), "https://www.caldato.com/recipe/chicken-curry");
        HomeActivity home = open(HomeActivity.class, new Intent());
        CancelableEditText box = (CancelableEditText) home.findViewById(R.id.search_box);
        tap(box);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the bar moves up, then shows history
        // Typing "chick" fills the suggestions asynchronously, so the test waits until "chicken"
        // is first.
        box.setText("chick");
        final ListAdapter suggestions = box.getAdapter();
        TestUtil.waitFor(() -> suggestions.getCount() > 0 && "chicken".equals(((SearchModel) suggestions.getItem(0)).getSearch()));
        assertEquals(5, suggestions.getCount());
        // Tapping the first suggestion starts SearchActivity with its text.
        suggestions.getView(0, null, null).performClick();

        Intent search = nextStarted(SearchActivity.class);
        assertEquals("chicken", search.getStringExtra(SearchActivity.ARG_SEARCH));
        // A passing screen: Back from the results goes past it.
        assertEquals(ActivityInfo.FLAG_NO_HISTORY, RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(search.getComponent(), 0).flags & ActivityInfo.FLAG_NO_HISTORY);
        open(SearchActivity.class, search);
        Intent results = nextStarted(RecipesActivity.class);
        GridView grid = grid(open(RecipesActivity.class, results));
        // Five recipes match "chicken".
        assertEquals(5, grid.getAdapter().getCount());
        // Builds a fresh view from the adapter at that recipe's position in the grid.
        View curry = tile(grid, "Chicken Curry");
        assertEquals("Spice Road Kitchen", text(curry, R.id.gal_source));
        assertEquals("311 kcal", text(curry, R.id.calories));
        assertEquals("7 ingredients", text(curry, R.id.ingredients));
        assertEquals(View.VISIBLE, curry.findViewById(R.id.ivBookmarked).getVisibility());
        // The bookmark mark shows only on the bookmarked recipe.
        assertEquals(View.GONE, tile(grid, "Lemon Roast Chicken").findViewById(R.id.ivBookmarked).getVisibility());

        // Once signed out, the same search reuses the stored search's id.
        AppContext.getInstance().logoutUser();
        open(SearchActivity.class, searchIntent("chicken"));
        // The defaults -1 and -2 differ, so a missing extra on both sides cannot pass as a match.
        assertEquals(results.getLongExtra(RecipesActivity.ARG_SEARCH_MODEL_ID, -1),
                nextStarted(RecipesActivity.class).getLongExtra(RecipesActivity.ARG_SEARCH_MODEL_ID, -2));
    }

    @Test
    public void refineDoneSearchesWithTheFiltersNamedOnTheButtonAndClearClearsThem() throws Exception {
        HomeActivity home = open(HomeActivity.class, new Intent());
        ((SearchBar) home.findViewById(R.id.search_bar)).setText("chicken");
        Button filters = (Button) home.findViewById(R.id.btn_refine_filters);
        filters.performClick();
        // The dialog appears through a fragment transaction, so the test waits for its tag.
        TestUtil.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("refineDialog") != null);
        View dialog = ((RefineDialog) home.getSupportFragmentManager().findFragmentByTag("refineDialog")).getView();
        ((EditText) dialog.findViewById(R.id.et_calories_from)).setText("400");
        ((EditText) dialog.findViewById(R.id.et_calories_to)).setText("200");
        ((EditText) dialog.findViewById(R.id.et_ingredients_up_to)).setText("6");
        // Diet and restriction check boxes sit in a GridView. Each cell is built from the adapter
        // and clicked when its label is listed; cells without item_check are skipped.
        GridView boxes = (GridView) dialog.findViewById(R.id.items_list);
        for (int i = 0; i < boxes.getAdapter().getCount(); i++) {
            CheckBox check = (CheckBox) boxes.getAdapter().getView(i, null, boxes).findViewById(R.id.item_check);
            if (check != null && Arrays.asList("Low-carb", "Gluten-free").contains(check.getText().toString())) {
                check.performClick();
            }
        }
        // Done starts a search with the chosen filters.
        dialog.findViewById(R.id.button_done).performClick();

        Intent search = nextStarted(SearchActivity.class);
        // The button names the filters in this order: calories (swapped into 200-400),
        // ingredients, diet, then restriction.
        assertEquals("200-400 kcal, Up to 6 ingredients, Low-carb, Gluten-free", filters.getText().toString());
        open(SearchActivity.class, search);
        RecipesActivity recipes = open(RecipesActivity.class, nextStarted(RecipesActivity.class));
        // Only one recipe passes all four filters.
        assertEquals(Arrays.asList("Lemon Roast Chicken"), labels(grid(recipes)));

        // Clear filters searches the same text again and empties AppContext's filters. It also
        // resets the button label and hides the clear button.
        recipes.findViewById(R.id.btn_clear_filters).performClick();
        assertEquals("chicken", nextStarted(SearchActivity.class).getStringExtra(SearchActivity.ARG_SEARCH));
        assertFalse(AppContext.getInstance().hasSelectedFilters());
        assertEquals("Calories, ingredients & diet", ((Button) recipes.findViewById(R.id.btn_refine_filters)).getText().toString());
        assertEquals(View.GONE, recipes.findViewById(R.id.btn_clear_filters).getVisibility());
    }

    @Test
    public void aPastSearchComesBackWithItsFiltersAndHistoryClears() throws Exception {
        // Sets the filters straight in AppContext instead of through the dialog.
        select("low-carb", "gluten-free");
        RecipesActivity first = search("chicken");
        List<String> found = labels(grid(first));
        assertEquals(Arrays.asList("Chicken Curry", "Lemon Roast Chicken"), found);
        // The filters are cleared so that only the history entry can bring them back.
        AppContext.getInstance().clearAllFilters();

        SearchBar bar = (SearchBar) first.findViewById(R.id.searchBar);
        CancelableEditText box = (CancelableEditText) bar.findViewById(R.id.search_box);
        tap(box);
        // clear_btn empties the box, so the history list shows.
        bar.findViewById(R.id.clear_btn).performClick();
        ListAdapter history = box.getAdapter();
        // Two rows: the one past search and the last row.
        assertEquals(2, history.getCount());
        // Picking the past search restores both its text and its two filters.
        history.getView(0, null, null).performClick();
        assertEquals("chicken", bar.getText());
        assertEquals(Arrays.asList("low-carb", "gluten-free"), selectedValues());
        open(SearchActivity.class, nextStarted(SearchActivity.class));
        assertEquals(found, labels(grid(open(RecipesActivity.class, nextStarted(RecipesActivity.class)))));

        tap(box);
        // The last history row deletes every stored search and empties the list.
        history.getView(history.getCount() - 1, null, null).performClick();
        assertEquals(0, (int) DBUtil.executeDBRequest(new TableSearches.GetSearchesCount()));
        assertEquals(0, history.getCount());
    }

    @Test
    public void noResultsSuggestsAnotherSearchAndFreshlyPicked() throws Exception {
        CaloriesRefineItem calories = new CaloriesRefineItem();
        // A 100 kcal ceiling leaves "chick" with no results.
        calories.setMaxCalories(100);
        AppContext.getInstance().setCaloriesFilter(calories);
        open(SearchActivity.class, searchIntent("chick"));
        ErrorActivity error = open(ErrorActivity.class, nextStarted(ErrorActivity.class));
        TextView suggestion = (TextView) error.findViewById(R.id.error_suggestion_text);
        // The error screen suggests another search.
        assertEquals("Try chicken", suggestion.getText().toString());
        // The clear-filters text shows because a filter is set.
        assertEquals(View.VISIBLE, error.findViewById(R.id.error_clear_filters_text).getVisibility());

        suggestion.performClick();
        assertEquals("chicken", nextStarted(SearchActivity.class).getStringExtra(SearchActivity.ARG_SEARCH));
        // The freshly picked link starts another search.
        error.findViewById(R.id.error_select_freshly_picked_text).performClick();
        Intent picked = nextStarted(SearchActivity.class);
        // Filters are cleared before the run so the full 8 freshly picked recipes come back.
        AppContext.getInstance().clearAllFilters();
        open(SearchActivity.class, picked);
        assertEquals(8, labels(grid(open(RecipesActivity.class, nextStarted(RecipesActivity.class)))).size());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndATileOpensTheSlider() throws Exception {
        RecipesActivity recipes = search("salt");
        final GridView grid = grid(recipes);
        // 21 cells before paging and 26 after.
        assertEquals(21, grid.getAdapter().getCount());
        // Selects the last cell, then measures and lays the grid out again on each wait, so it
        // scrolls to the end and asks for the next page.
        grid.setSelection(20);
        TestUtil.waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            return grid.getAdapter().getCount() == 26;
        });
        // Item 25 is the last of the 26 recipes.
        RecipeModel last = (RecipeModel) grid.getAdapter().getItem(25);
        grid.performItemClick(null, 25, 25);
        Intent slider = nextStarted(RecipesSliderActivity.class);
        // The slider intent carries the recipe id and the search id under these string keys.
        assertEquals(last.getId(), (Long) slider.getLongExtra("ARG_RECIPE_MODEL_ID", -1));
        assertEquals(recipes.getIntent().getLongExtra(RecipesActivity.ARG_SEARCH_MODEL_ID, -1),
                slider.getLongExtra("ARG_SEARCH_MODEL_ID", -2));
    }

    // ---- helpers ----

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass points any intent at the given type, so a bare intent works too.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static Intent searchIntent(String text) {
        return new Intent().putExtra(SearchActivity.ARG_SEARCH, text);
    }

    /** Runs a search from SearchActivity and opens the results it leads to. */
    private static RecipesActivity search(String text) throws Exception {
        open(SearchActivity.class, searchIntent(text));
        return open(RecipesActivity.class, nextStarted(RecipesActivity.class));
    }

    /** The next activity started anywhere in the app, which must be of the given type. */
    static Intent nextStarted(Class<?> type) throws Exception {
        // A one-slot array lets the lambda hand the intent out.
        final Intent[] next = new Intent[1];
        // The queue is the application's, so starts from any activity count, and each read removes
        // the intent.
        TestUtil.waitFor(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Fails when the next start is of some other activity.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static void tap(View view) {
        // A down and an up event at (1, 1) at the same moment make a tap through the touch path,
        // so touch handlers run, which performClick would not reach.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The results grid once its recipes are loaded. */
    private static GridView grid(RecipesActivity recipes) throws Exception {
        final GridView grid = (GridView) recipes.findViewById(R.id.res_gridView);
        // Waits until the adapter has at least one cell.
        TestUtil.waitFor(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            RecipeModel recipe = (RecipeModel) grid.getAdapter().getItem(i);
            // Cells whose item is null are skipped, so only recipe labels are listed.
            if (recipe != null) {
                labels.add(recipe.getLabel());
            }
        }
        return labels;
    }

    private static View tile(GridView grid, String label) {
        // The recipe's position is its index among the labels.
        int position = labels(grid).indexOf(label);
        return grid.getAdapter().getView(position, null, grid);
    }

    private static void select(String... values) {
        AppContext context = AppContext.getInstance();
        List<CheckBoxRefineItem> diets = context.getDietFilter();
        List<CheckBoxRefineItem> health = context.getRestrictionsFilter();
        for (CheckBoxRefineItem item : diets) {
            // An item is selected exactly when its value, such as "low-carb", is listed.
            item.setSelected(Arrays.asList(values).contains(item.getValue()));
        }
        for (CheckBoxRefineItem item : health) {
            item.setSelected(Arrays.asList(values).contains(item.getValue()));
        }
        // Both lists are written back so the selection takes effect.
        context.setDietFilter(diets);
        context.setRestrictionsFilter(health);
    }

    private static List<String> selectedValues() {
        List<String> values = new ArrayList<>();
        // Collects the values of the selected filters in the order AppContext returns them.
        for (RefineItem item : AppContext.getInstance().getAllSelectedFilters()) {
            values.add(item.getValue());
        }
        return values;
    }
}
