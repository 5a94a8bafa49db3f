/*
 * Holds an optional calorie range for recipe filtering, where a bound of zero or less counts as
 * unset. getValue builds the query value and getDisplayName builds the label, both choosing from
 * the same four cases: both bounds, minimum only, maximum only, or none. isSelected is true
 * exactly when getValue is non-empty, and toJson/fromJson persist both bounds.
 */
package com.caldato.baseapp.refine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.caldato.baseapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CaloriesRefineItem implements RefineItem {

    private int mMinCalories;
    private int mMaxCalories;

    @Override
    public String getKey() {
        return "calories";
    }

    @Override
    public String getValue() {
        // Reversed bounds are swapped rather than rejected. For example, min 500 and max 200 give
        // "200-500", min 300 alone gives "300-", and max 800 alone gives "800".
        if (mMinCalories > 0 && mMaxCalories > 0) {
            if (mMinCalories > mMaxCalories) {
                return "" + mMaxCalories + "-" + mMinCalories;
            }
            return "" + mMinCalories + "-" + mMaxCalories;
        }
        if (mMinCalories > 0) {
            return "" + mMinCalories + "-";
        }
        if (mMaxCalories > 0) {
            return "" + mMaxCalories;
        }
        return "";
    }

    @Override
    public String getDisplayName(Context context) {
        if (mMinCalories > 0 && mMaxCalories > 0) {
            if (mMinCalories > mMaxCalories) {
                // Uses the same swap as getValue, so the label always shows the smaller bound
                // first.
                return context.getString(R.string.refine_calories_range, mMaxCalories, mMinCalories);
            }
            return context.getString(R.string.refine_calories_range, mMinCalories, mMaxCalories);
        }
        if (mMinCalories > 0) {
            return context.getString(R.string.refine_calories_over, mMinCalories);
        }
        if (mMaxCalories > 0) {
            return context.getString(R.string.refine_calories_under, mMaxCalories);
        }
        return "";
    }

    @Override
    public boolean isSelected() {
        return mMinCalories > 0 || mMaxCalories > 0;
    }

    @Override
    public CaloriesRefineItem makeCopy() {
        CaloriesRefineItem refineItem = new CaloriesRefineItem();
        refineItem.setMinCalories(mMinCalories);
        refineItem.setMaxCalories(mMaxCalories);
        return refineItem;
    }

    @Override
    public void clear() {
        mMinCalories = 0;
        mMaxCalories = 0;
    }

    public int getMinCalories() {
        return mMinCalories;
    }

    public void setMinCalories(int minCalories) {
        mMinCalories = minCalories;
    }

    public int getMaxCalories() {
        return mMaxCalories;
    }

    public void setMaxCalories(int maxCalories) {
        mMaxCalories = maxCalories;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("min_calories", mMinCalories);
            jsonObject.put("max_calories", mMaxCalories);
        } catch (JSONException e) {
            Log.e("refine", "toJsonObject error", e);
            // A put failure returns an empty string instead of partial JSON.
            return "";
        }
        return jsonObject.toString();
    }

    public static CaloriesRefineItem fromJson(String jsonStr) {
        CaloriesRefineItem refineItem = new CaloriesRefineItem();
        // Null or empty input yields an item with both bounds zero, that is, not selected.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Missing keys default to 0. Malformed JSON is logged and leaves the fresh item at
                // zeros, so callers always get a usable object.
                refineItem.setMinCalories(jsonObject.optInt("min_calories", 0));
                refineItem.setMaxCalories(jsonObject.optInt("max_calories", 0));
            } catch (JSONException e) {
                Log.e("refine", "fromJson error", e);
            }
        }
        return refineItem;
    }

}
