/*
 * Persists app settings in the default SharedPreferences: the user token and its expiry, flags for
 * the ad-removal purchase, the sync disclaimer and sync permission, the last sync time, a share
 * message, a refresh time, and recipe filter choices. Each getter reads one key with a fixed
 * fallback, and each setter writes it through an editor with commit(), which writes synchronously.
 * Checkbox filters are saved as a ";;;"-joined string of the selected values and are rebuilt by
 * marking a fixed list of options. Calorie and ingredient filters are saved as the JSON their
 * items produce. Getters and setters are linked only by the key constants, so changing a key
 * string makes previously saved values unreachable.
 */
package com.caldato.baseapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caldato.baseapp.refine.CaloriesRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefines;
import com.caldato.baseapp.refine.IngredientsRefineItem;
import com.caldato.baseapp.refine.RefineItem;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SharedPreferencesUtil {

    public static final String USER_TOKEN = "USER_TOKEN";
    public static final String USER_TOKEN_EXPIRATION_TIME = "USER_TOKEN_EXPIRATION_TIME";
    public static final String DISABLE_AD_PURCHASED = "DISABLE_AD_PURCHASED";
    public static final String UPDATE_TIME_FRESHLY_PICKED = "UPDATE_TIME_FRESHLY_PICKED";
    public static final String FACEBOOK_SHARE_TEXT = "FACEBOOK_SHARE_TEXT";
    public static final String SHEALTH_DISCLAIMER_SHOWED = "SHEALTH_DISCLAIMER_SHOWED";
    /**
     * The value that persists is this key string, not the constant's name, so renaming the string
     * would make every saved permission read back as false.
     */
    public static final String USER_ALLOWED_SHEALTH_SYNC = "USER_ALLOWED_SHEALTH_LOGIN";
    public static final String LAST_SYNC_TIME_WITH_SHEALTH_PROFILE = "LAST_SYNC_TIME_WITH_SHEALTH_PROFILE";

    public static String getUserToken(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no token has ever been saved, or after removeUserData has cleared it.
        return prefs.getString(USER_TOKEN, null);
    }

    public static void setUserToken(Context context, String userToken){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(USER_TOKEN, userToken);
        // commit() writes to storage on the calling thread before returning, so the value is
        // persisted by the time this method ends.
        editor.commit();
    }

    public static long getUserTokenExpirationTime(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A fallback of 0 means no expiry time has been stored.
        return prefs.getLong(USER_TOKEN_EXPIRATION_TIME, 0);
    }

    public static void setUserTokenExpirationTime(Context context, long expirationTime){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(USER_TOKEN_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    public static void removeUserData(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Both token keys are removed in one editor, so a single commit drops them together and
        // never leaves an expiry without a token.
        editor.remove(USER_TOKEN_EXPIRATION_TIME);
        editor.remove(USER_TOKEN);
        editor.commit();
    }



    public static long getUpdateTimeFreshlyPicked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback of -1 marks that no update time has ever been stored, which tells that case
        // apart from a stored time.
        return prefs.getLong(UPDATE_TIME_FRESHLY_PICKED, -1);
    }

    public static void setUpdateTimeFreshlyPicked(Context context, long lastUpdateTime) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(UPDATE_TIME_FRESHLY_PICKED, lastUpdateTime);
        editor.commit();
    }

    public static List<String> getCheckedFiltersList(Context context, String key) {
        List<String> filters = new ArrayList<>();

        // Null means only that the key is absent. When nothing was selected the setter stores "",
        // which reaches the tokenizer and yields no tokens.
        String checkedFilter = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (checkedFilter == null) {
            return filters;
        }

        // StringTokenizer treats each character of ";;;" as a separate delimiter and skips empty
        // tokens. So "a;;;b;;;" gives [a, b], and a stored value containing a single ';' would
        // also be split apart.
        StringTokenizer st = new StringTokenizer(checkedFilter, ";;;");
        // The count is taken once before the loop, so nextToken is called exactly that many times
        // and never runs past the last token.
        int count = st.countTokens();

        for ( int i = 0; i < count; i++ ) {
            filters.add(st.nextToken());
        }
        return filters;
    }

    /**
     * Writes only the selected items, each followed by ";;;". For example, selected values x and y
     * are stored as "x;;;y;;;". If nothing is selected, "" is stored and the key is not removed.
     */
    public static void setCheckedFiltersList(Context context, List<? extends RefineItem> filters, String key) {
        StringBuilder sb = new StringBuilder();

        for ( RefineItem filter : filters ) {
            if ( filter.isSelected() ) {
                sb.append(filter.getValue()).append(";;;");
            }
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, sb.toString()).commit();
    }

    public static String getCheckedFilter(Context context, String key) {
        // The fallback is "" rather than null; it is passed unchanged to the fromJson callers
        // below.
        String filter = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        return filter;
    }

    public static void setCheckedFilter(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static final String FILTERS_CHECKED_CALORIES = "CHECKED_CALORIES";
    public static final String FILTERS_CHECKED_INGREDIENTS = "CHECKED_INGREDIENTS";
    public static final String FILTERS_CHECKED_DIETS = "CHECKED_DIETS";
    public static final String FILTERS_CHECKED_HEALTH = "CHECKED_HEALTH";

    /**
     * All four filter keys are removed in one commit. Afterwards, the checkbox getters return
     * every option unselected, and the item getters receive "".
     */
    public static void clearCheckedFilters(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(FILTERS_CHECKED_CALORIES)
                .remove(FILTERS_CHECKED_INGREDIENTS)
                .remove(FILTERS_CHECKED_DIETS)
                .remove(FILTERS_CHECKED_HEALTH)
                .commit();
    }

    /**
     * The returned list always holds these six options in this order, no matter what was saved.
     * Stored values that match none of them are ignored.
     */
    public static List<CheckBoxRefineItem> getDietsFilter(Context context) {
        List<CheckBoxRefineItem> filters = new ArrayList<>();

        filters.add(new CheckBoxRefineItem(CheckBoxRefines.BALANCED));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.HIGH_FIBER));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.HIGH_PROTEIN));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.LOW_CARB));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.LOW_FAT));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.LOW_SODIUM));

        List<String> prevChecked = getCheckedFiltersList(context, FILTERS_CHECKED_DIETS);

        for ( CheckBoxRefineItem filter : filters ) {
            // An option is selected only if its exact value string appears among the saved tokens;
            // every other option is explicitly set to unselected.
            filter.setSelected(prevChecked.contains(filter.getValue()));
        }

        return filters;
    }

    public static void setDietsFilter(Context context, List<CheckBoxRefineItem> filters) {
        // Because the list is filtered by isSelected, unselected diet options leave no trace in
        // storage.
        setCheckedFiltersList(context, filters, FILTERS_CHECKED_DIETS);
    }

    /**
     * Works the same way as getDietsFilter, but over a fixed list of fourteen options and the
     * health key.
     */
    public static List<CheckBoxRefineItem> getHealthFilter(Context context) {
        List<CheckBoxRefineItem> filters = new ArrayList<>();

        filters.add(new CheckBoxRefineItem(CheckBoxRefines.DIARY_FREE));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.VEGAN));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.EGG_FREE));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.FISH_FREE));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.SHELLFISH_FREE));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.VEGETARIAN));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.GLUTEN_FREE));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.LOW_SUGAR));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.WHEAT_FREE));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.PALEO));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.PEANUT_FREE));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.TREE_NUT_FREE));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.SOY_FREE));
        filters.add(new CheckBoxRefineItem(CheckBoxRefines.ALCOHOL_FREE));

        // The health selections come from their own key, so diet and health choices are stored and
        // cleared independently.
        List<String> prevChecked = getCheckedFiltersList(context, FILTERS_CHECKED_HEALTH);

        for ( CheckBoxRefineItem filter : filters ) {
            filter.setSelected(prevChecked.contains(filter.getValue()));
        }
        return filters;
    }

    public static void setHealthFilter(Context context, List<CheckBoxRefineItem> filters) {
        setCheckedFiltersList(context, filters, FILTERS_CHECKED_HEALTH);
    }


    public static CaloriesRefineItem getCalsFilter(Context context) {
        String prevChecked = getCheckedFilter(context, FILTERS_CHECKED_CALORIES);
        // The item is rebuilt from whatever string was stored; when nothing has been saved,
        // fromJson receives "".
        return CaloriesRefineItem.fromJson(prevChecked);
    }

    public static void setCalsFilter(Context context, CaloriesRefineItem item) {
        // item must be non-null because toJson is called on it directly.
        setCheckedFilter(context, FILTERS_CHECKED_CALORIES, item.toJson());
    }

    public static IngredientsRefineItem getIngredientsFilter(Context context) {
        String prevChecked = getCheckedFilter(context, FILTERS_CHECKED_INGREDIENTS);
        // As with calories, fromJson receives "" when nothing has been saved or after
        // clearCheckedFilters.
        return IngredientsRefineItem.fromJson(prevChecked);
    }

    public static void setIngredientsFilter(Context context, IngredientsRefineItem item) {
        setCheckedFilter(context, FILTERS_CHECKED_INGREDIENTS, item.toJson());
    }


    public static boolean isUserAllowedSHealthSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(USER_ALLOWED_SHEALTH_SYNC, false);
    }

    public static void setUserAllowedSHealthSync(Context context, boolean allowSync){
        // Turning sync off first resets the last sync time to 0 and then stores the flag. These
        // are two separate commits, so the reset is persisted before the flag changes.
        if (!allowSync){
            setLastSyncTimeWithSHealthProfile(context, 0);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(USER_ALLOWED_SHEALTH_SYNC, allowSync);
        editor.commit();
    }

    public static long getLastSyncTimeWithSHealthProfile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no sync has been recorded, or sync was turned off and the time was reset.
        return prefs.getLong(LAST_SYNC_TIME_WITH_SHEALTH_PROFILE, 0);
    }

    public static void setLastSyncTimeWithSHealthProfile(Context context, long lastSyncTime){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(LAST_SYNC_TIME_WITH_SHEALTH_PROFILE, lastSyncTime);
        editor.commit();
    }

    public static boolean isDisableAdsPurchased(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so the purchase reads as not made until it has been explicitly stored
        // as true.
        return prefs.getBoolean(DISABLE_AD_PURCHASED, false);
    }

    public static void setDisableAdsPurchased(Context context, boolean purchased){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(DISABLE_AD_PURCHASED, purchased);
        editor.commit();
    }


    public static boolean isSHealthDisclaimerShowed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until the disclaimer flag is explicitly stored.
        return prefs.getBoolean(SHEALTH_DISCLAIMER_SHOWED, false);
    }

    public static void setSHealthDisclaimerShowed(Context context, boolean showed){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(SHEALTH_DISCLAIMER_SHOWED, showed);
        editor.commit();
    }

    public static String getFacebookShareMessage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" rather than null when no message has been saved.
        return prefs.getString(FACEBOOK_SHARE_TEXT, "");
    }

    public static void setFacebookShareMessage(Context context, String text){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(FACEBOOK_SHARE_TEXT, text);
        editor.commit();
    }

}
