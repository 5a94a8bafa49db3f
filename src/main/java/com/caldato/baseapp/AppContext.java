/*
 * Lazily created process-wide holder for user state: the four search filters (calories,
 * ingredients, diet, restrictions), the search string, the login token with its expiry, the
 * profile, and a per-recipe shopping list. On first access it loads filters and login data from
 * shared preferences and the shopping list from a serialized file. Shopping-list changes are
 * written to that file on every change. Filters are written to preferences only when
 * pushFiltersToPreferences is called. Filter setters notify FiltersListeners, and login or profile
 * changes notify ProfileListeners, synchronously on the caller's thread. Filter getters hand out
 * copies, which callers edit and pass back through the setters.
 */
package com.caldato.baseapp;

import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.refine.CaloriesRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefineItem;
import com.caldato.baseapp.refine.IngredientsRefineItem;
import com.caldato.baseapp.refine.RefineItem;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppContext {
    private static final String APP_DIR = "Data";
    private static final String SHOPPING_LIST_FILE_NAME = "shoppingList";
    private static AppContext mInstance;
    private CaloriesRefineItem mCaloriesFilter;
    private List<CheckBoxRefineItem> mDietFilter;
    /**
     * Compared against System.currentTimeMillis, so it is an epoch time in milliseconds.
     */
    private long mExpirationTime;
    private IngredientsRefineItem mIngredientsFilter;
    private Profile mProfile;
    private boolean mProfileReactivated;
    private List<CheckBoxRefineItem> mRestrictionsFilter;
    private String mSearchString;
    /**
     * Keys are recipe URIs; values are that recipe's checked ingredients. A key is dropped once
     * its list becomes empty.
     */
    private HashMap<String, ArrayList<String>> mShoppingList;
    private String mToken;
    /**
     * Plain lists with no duplicate check, so a listener registered twice is notified twice, and
     * one unregister removes only one occurrence.
     */
    private ArrayList<FiltersListener> mFiltersListeners = new ArrayList<>();
    private ArrayList<ProfileListener> mProfileListeners = new ArrayList<>();

    public interface FiltersListener {
        void onFiltersChanged();
    }

    public interface ProfileListener {
        void onUserLoginStatusChanged();

        void onUserProfileInfoChanged();
    }

    /**
     * The synchronized method and the inner block lock the same class monitor, so only one thread
     * builds the instance. The loads rely on App.getInstance(), so App.onCreate must have run
     * first. The setter notifications fired while loading reach no one, because the new instance
     * has no listeners yet.
     */
    public static synchronized AppContext getInstance() {
        AppContext appContext;
        synchronized (AppContext.class) {
            if (mInstance == null) {
                mInstance = new AppContext();
                mInstance.loadFiltersFromPreferences();
                mInstance.loadUserInfoFromPreferences();
                mInstance.loadShoppingList();
            }
            appContext = mInstance;
        }
        return appContext;
    }

    /**
     * The file is rewritten after each call. Adding the same ingredient twice stores it twice, and
     * a single remove then leaves isIngredientChecked true.
     */
    public void addIngredientToShoppingList(String ingredient, RecipeModel recipe) {
        if (!this.mShoppingList.containsKey(recipe.getUri())) {
            this.mShoppingList.put(recipe.getUri(), new ArrayList<>());
        }
        this.mShoppingList.get(recipe.getUri()).add(ingredient);
        AppUtils.serializeObject(this.mShoppingList, new File(AppUtils.createDir(APP_DIR), SHOPPING_LIST_FILE_NAME));
    }

    /**
     * The map is rewritten to the file even when the recipe had no entry.
     */
    public void removeIngredientFromShoppingList(String ingredient, RecipeModel recipe) {
        if (this.mShoppingList.containsKey(recipe.getUri())) {
            this.mShoppingList.get(recipe.getUri()).remove(ingredient);
            if (this.mShoppingList.get(recipe.getUri()).size() == 0) {
                this.mShoppingList.remove(recipe.getUri());
            }
        }
        AppUtils.serializeObject(this.mShoppingList, new File(AppUtils.createDir(APP_DIR), SHOPPING_LIST_FILE_NAME));
    }

    public boolean isIngredientChecked(String ingredient, RecipeModel recipe) {
        if (this.mShoppingList.containsKey(recipe.getUri())) {
            return this.mShoppingList.get(recipe.getUri()).contains(ingredient);
        }
        return false;
    }

    /**
     * Whatever happens, mShoppingList ends non-null. A null result, or a caught Exception
     * (including a ClassCastException from the cast), leads to an empty map. A non-Exception
     * Throwable sets an empty map before it is rethrown.
     */
    private void loadShoppingList() {
        try {
            this.mShoppingList = (HashMap) AppUtils.deserializeMap(new File(AppUtils.createDir(APP_DIR), SHOPPING_LIST_FILE_NAME));
            if (this.mShoppingList != null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.mShoppingList != null) {
                return;
            }
        } catch (Throwable th) {
            if (this.mShoppingList == null) {
                this.mShoppingList = new HashMap<>();
            }
            throw th;
        }
        this.mShoppingList = new HashMap<>();
    }

    public CaloriesRefineItem getCaloriesFilter() {
        // A copy is returned, so edits by the caller change nothing here until they are passed to
        // the setter.
        return this.mCaloriesFilter.makeCopy();
    }

    public void setCaloriesFilter(CaloriesRefineItem caloriesFilter) {
        // The given object is stored as is, not copied, and nothing is persisted until
        // pushFiltersToPreferences.
        this.mCaloriesFilter = caloriesFilter;
        notifyFiltersChanged();
    }

    public IngredientsRefineItem getIngredientsFilter() {
        return this.mIngredientsFilter.makeCopy();
    }

    public void setIngredientsFilter(IngredientsRefineItem ingredientsFilter) {
        this.mIngredientsFilter = ingredientsFilter;
        notifyFiltersChanged();
    }

    public List<CheckBoxRefineItem> getDietFilter() {
        return copyArrayOfRefineItems(this.mDietFilter);
    }

    public void setDietFilter(List<CheckBoxRefineItem> dietFilter) {
        this.mDietFilter = dietFilter;
        notifyFiltersChanged();
    }

    public List<CheckBoxRefineItem> getRestrictionsFilter() {
        return copyArrayOfRefineItems(this.mRestrictionsFilter);
    }

    public void setRestrictionsFilter(List<CheckBoxRefineItem> restrictionsFilter) {
        this.mRestrictionsFilter = restrictionsFilter;
        notifyFiltersChanged();
    }

    public boolean hasSelectedRestriction() {
        // Returns false when the list is empty.
        for (CheckBoxRefineItem item : this.mRestrictionsFilter) {
            if (item.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSelectedDiet() {
        for (CheckBoxRefineItem item : this.mDietFilter) {
            if (item.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSelectedCal() {
        return this.mCaloriesFilter.isSelected();
    }

    public boolean hasSelectedIngredients() {
        return this.mIngredientsFilter.isSelected();
    }

    public boolean hasSelectedFilters() {
        // Short-circuits in this order, so the list loops run only when neither calories nor
        // ingredients is selected.
        return hasSelectedCal() || hasSelectedIngredients() || hasSelectedDiet() || hasSelectedRestriction();
    }

    /**
     * Unlike the getters, this returns the stored objects themselves, in the order calories,
     * ingredients, diets, restrictions.
     */
    public List<RefineItem> getAllSelectedFilters() {
        List<RefineItem> filters = new ArrayList<>();
        if (this.mCaloriesFilter.isSelected()) {
            filters.add(this.mCaloriesFilter);
        }
        if (this.mIngredientsFilter.isSelected()) {
            filters.add(this.mIngredientsFilter);
        }
        for (CheckBoxRefineItem dietItem : this.mDietFilter) {
            if (dietItem.isSelected()) {
                filters.add(dietItem);
            }
        }
        for (CheckBoxRefineItem healthItem : this.mRestrictionsFilter) {
            if (healthItem.isSelected()) {
                filters.add(healthItem);
            }
        }
        return filters;
    }

    public void clearAllFilters() {
        // The checked filters are cleared in preferences, the items are cleared in place, and
        // listeners receive one notification.
        SharedPreferencesUtil.clearCheckedFilters(App.getInstance());
        this.mCaloriesFilter.clear();
        this.mIngredientsFilter.clear();
        for (CheckBoxRefineItem item : this.mDietFilter) {
            item.clear();
        }
        for (CheckBoxRefineItem item : this.mRestrictionsFilter) {
            item.clear();
        }
        notifyFiltersChanged();
    }

    public void pushFiltersToPreferences() {
        SharedPreferencesUtil.setCalsFilter(App.getInstance(), this.mCaloriesFilter);
        SharedPreferencesUtil.setIngredientsFilter(App.getInstance(), this.mIngredientsFilter);
        SharedPreferencesUtil.setDietsFilter(App.getInstance(), this.mDietFilter);
        SharedPreferencesUtil.setHealthFilter(App.getInstance(), this.mRestrictionsFilter);
    }

    public void loadFiltersFromPreferences() {
        // Each setter notifies the listeners, so one call sends four notifications.
        setCaloriesFilter(SharedPreferencesUtil.getCalsFilter(App.getInstance()));
        setIngredientsFilter(SharedPreferencesUtil.getIngredientsFilter(App.getInstance()));
        setDietFilter(SharedPreferencesUtil.getDietsFilter(App.getInstance()));
        setRestrictionsFilter(SharedPreferencesUtil.getHealthFilter(App.getInstance()));
    }

    public String getSearchString() {
        return this.mSearchString;
    }

    public void setSearchString(String searchString) {
        this.mSearchString = searchString;
    }

    private List<CheckBoxRefineItem> copyArrayOfRefineItems(List<CheckBoxRefineItem> source) {
        List<CheckBoxRefineItem> target = new ArrayList<>();
        for (CheckBoxRefineItem item : source) {
            target.add(item.makeCopy());
        }
        return target;
    }

    public boolean isProfileInfoLoaded() {
        return this.mProfile != null;
    }

    public boolean isUserLoggedIn() {
        // The token must be non-empty and its expiry not yet passed. With an expiry of 1000, the
        // result is true at 999 or 1000 ms and false at 1001.
        return (this.mToken == null || this.mToken.length() == 0 || this.mExpirationTime < System.currentTimeMillis()) ? false : true;
    }

    public void logoutUser() {
        // The in-memory state is reset and listeners are notified before the stored user data is
        // removed.
        this.mToken = null;
        this.mExpirationTime = 0L;
        this.mProfile = null;
        this.mProfileReactivated = false;
        notifyUserLoginStatusChanged();
        SharedPreferencesUtil.removeUserData(App.getInstance());
    }

    /**
     * Only the token and expiry are restored; the profile and the reactivation flag stay at their
     * current values.
     */
    public void loadUserInfoFromPreferences() {
        this.mToken = SharedPreferencesUtil.getUserToken(App.getInstance());
        this.mExpirationTime = SharedPreferencesUtil.getUserTokenExpirationTime(App.getInstance());
    }

    public void userDidLoggedIn(String token, long expirationTime, boolean profileReactivated) {
        this.mToken = token;
        this.mExpirationTime = expirationTime;
        this.mProfileReactivated = profileReactivated;
        // Listeners are notified before the token and expiry are written to preferences.
        notifyUserLoginStatusChanged();
        SharedPreferencesUtil.setUserToken(App.getInstance(), token);
        SharedPreferencesUtil.setUserTokenExpirationTime(App.getInstance(), expirationTime);
    }

    public Profile getProfile() {
        return this.mProfile;
    }

    public void setProfile(Profile profile) {
        this.mProfile = profile;
        notifyUserProfileInfoChanged();
    }

    public String getToken() {
        return this.mToken;
    }

    public boolean isProfileReactivated() {
        return this.mProfileReactivated;
    }

    public void setProfileReactivated(boolean profileReactivated) {
        this.mProfileReactivated = profileReactivated;
    }

    public void registerFilterListener(FiltersListener filterListener) {
        this.mFiltersListeners.add(filterListener);
    }

    public void unregisterFilterListener(FiltersListener filterListener) {
        this.mFiltersListeners.remove(filterListener);
    }

    /**
     * Listeners must not register or unregister from inside the callback, because the ArrayList
     * iterator would then throw ConcurrentModificationException.
     */
    private void notifyFiltersChanged() {
        Iterator<FiltersListener> it = this.mFiltersListeners.iterator();
        while (it.hasNext()) {
            FiltersListener listener = it.next();
            listener.onFiltersChanged();
        }
    }

    public void registerProfileListener(ProfileListener profileListener) {
        this.mProfileListeners.add(profileListener);
    }

    public void unregisterProfileListener(ProfileListener profileListener) {
        this.mProfileListeners.remove(profileListener);
    }

    private void notifyUserProfileInfoChanged() {
        Iterator<ProfileListener> it = this.mProfileListeners.iterator();
        while (it.hasNext()) {
            ProfileListener listener = it.next();
            listener.onUserProfileInfoChanged();
        }
    }

    private void notifyUserLoginStatusChanged() {
        Iterator<ProfileListener> it = this.mProfileListeners.iterator();
        while (it.hasNext()) {
            ProfileListener listener = it.next();
            listener.onUserLoginStatusChanged();
        }
    }
}
