/*
 * Links the app to the S Health app, which is addressed by its package name on every outgoing
 * intent. The install check asks the package manager for that package. The disclaimer is shown at
 * most once, tracked by a preference flag, and the sync question stores the user's answer before
 * closing the calling screen. The profile and a recipe serving are handed over as intents with the
 * extras named below.
 */
package com.caldato.baseapp.shealth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.caldato.baseapp.App;
import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.HomeActivity;
import com.caldato.baseapp.R;
import com.caldato.baseapp.dialogs.MessageDialog;
import com.caldato.baseapp.http.model.NutrientInfo;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import java.util.Map;

/**
 * S Health link. Data is handed to the S Health app by intents addressed to its package.
 */
public class SHealthUtils {
    /**
     * Target of setPackage on each intent and the package looked up by the install check.
     */
    public static final String SHEALTH_PACKAGE = "com.sec.android.app.shealth";
    public static final String ACTION_SYNC_PROFILE = "com.caldato.baseapp.shealth.SYNC_PROFILE";
    public static final String ACTION_LOG_MEAL = "com.caldato.baseapp.shealth.LOG_MEAL";
    /**
     * Extra keys used by the sync and meal intents; EXTRA_NUTRIENTS carries a Bundle of
     * per-serving values keyed by nutrient name.
     */
    public static final String EXTRA_HEIGHT_CM = "height_cm";
    public static final String EXTRA_WEIGHT_KG = "weight_kg";
    public static final String EXTRA_GENDER = "gender";
    public static final String EXTRA_BIRTH_DATE = "birth_date";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_CALORIES = "calories";
    public static final String EXTRA_NUTRIENTS = "nutrients";

    /**
     * True when the S Health app is installed.
     */
    public static boolean isSHealthEnabledAndAvailable() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // becomes false.
            App.getInstance().getPackageManager().getPackageInfo(SHEALTH_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showSHealthDisclaimerIfNeed(FragmentActivity activity) {
        if (!SharedPreferencesUtil.isSHealthDisclaimerShowed(activity)) {
            // The flag is set before the dialog is shown, so the disclaimer is not shown again
            // even if it is dismissed unread.
            SharedPreferencesUtil.setSHealthDisclaimerShowed(activity, true);
            MessageDialog.newInstance(R.string.shealth_disclaimer)
                    .show(activity.getSupportFragmentManager(), "shealthDisclaimerDialog");
        }
    }

    /**
     * Asks whether to sync with S Health, stores the answer and finishes the activity.
     */
    public static void askToEnableSHealthSync(final FragmentActivity activity) {
        // Either answer finishes the activity, so the caller's screen closes whatever the user
        // picks.
        MessageDialog dialog = MessageDialog.newInstance(R.string.shealth_ask_sync);
        dialog.setOnClickListener(new MessageDialog.OnClickListener() {
            @Override
            public void onPositiveClick() {
                SharedPreferencesUtil.setUserAllowedSHealthSync(activity, true);
                activity.finish();
            }

            @Override
            public void onNegativeClick() {
                SharedPreferencesUtil.setUserAllowedSHealthSync(activity, false);
                activity.finish();
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "shealthSyncDialog");
    }

    /**
     * Hands the signed-in user's profile to S Health, records the sync time and goes on to Home.
     */
    public static void showSyncWithSHealthProfile(Activity activity) {
        // Expects AppContext to hold a profile, since its getters are called directly.
        Profile profile = AppContext.getInstance().getProfile();
        Intent intent = new Intent(ACTION_SYNC_PROFILE);
        intent.setPackage(SHEALTH_PACKAGE);
        intent.putExtra(EXTRA_HEIGHT_CM, profile.getHeightCm());
        intent.putExtra(EXTRA_WEIGHT_KG, profile.getWeightKg());
        intent.putExtra(EXTRA_GENDER, profile.getGender());
        intent.putExtra(EXTRA_BIRTH_DATE, profile.getDateOfBirth());
        activity.startActivity(intent);
        // The sync time is recorded as soon as the intent is sent, not when S Health confirms
        // anything.
        SharedPreferencesUtil.setLastSyncTimeWithSHealthProfile(activity, System.currentTimeMillis());

        // Home is started after the S Health intent; this activity is not finished here.
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }

    /**
     * Hands one serving of the recipe (kcal and each nutrient) to S Health.
     */
    public static void showLogRecipeAsEaten(Activity activity, RecipeModel recipe) {
        Bundle nutrients = new Bundle();
        for (Map.Entry<String, NutrientInfo> entry : recipe.getNutrients().entrySet()) {
            // Each nutrient total is divided by the recipe yield to get one serving, e.g. a total
            // of 600 with a yield of 4 gives 150.
            nutrients.putDouble(entry.getKey(), entry.getValue().getTotal() / recipe.getYield());
        }
        Intent intent = new Intent(ACTION_LOG_MEAL);
        intent.setPackage(SHEALTH_PACKAGE);
        intent.putExtra(EXTRA_NAME, recipe.getLabel());
        // Calories are taken per serving from the model already, so they are not divided by the
        // yield.
        intent.putExtra(EXTRA_CALORIES, recipe.getCaloriesPerServing());
        intent.putExtra(EXTRA_NUTRIENTS, nutrients);
        activity.startActivity(intent);
    }
}
