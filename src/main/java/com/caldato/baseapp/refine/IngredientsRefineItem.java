/*
 * Holds an optional upper limit on ingredient count, where zero or less means no limit. isSelected
 * and getValue both depend on the count being positive. toJson and fromJson persist the count
 * under one key.
 */
package com.caldato.baseapp.refine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.caldato.baseapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class IngredientsRefineItem implements RefineItem {

    private int mMaxIngredientsCount;

    @Override
    public String getKey() {
        return "ingr";
    }

    @Override
    public String getValue() {
        // For example, 5 gives "5", while 0 or a negative count gives "", matching isSelected.
        if (mMaxIngredientsCount > 0) {
            return String.valueOf(mMaxIngredientsCount);
        }
        return "";
    }

    @Override
    public String getDisplayName(Context context) {
        // Formats the count without checking isSelected, so an unset item still produces a label
        // with 0.
        return context.getString(R.string.refine_ingredients_under, mMaxIngredientsCount);
    }

    @Override
    public boolean isSelected() {
        return mMaxIngredientsCount > 0;
    }

    public int getMaxIngredientsCount() {
        return mMaxIngredientsCount;
    }

    public void setMaxIngredientsCount(int maxIngredientsCount) {
        mMaxIngredientsCount = maxIngredientsCount;
    }

    @Override
    public IngredientsRefineItem makeCopy() {
        IngredientsRefineItem refineItem = new IngredientsRefineItem();
        refineItem.setMaxIngredientsCount(mMaxIngredientsCount);
            return refineItem;
    }

    @Override
    public void clear() {
        mMaxIngredientsCount = 0;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("max_ingredients_count", mMaxIngredientsCount);
        } catch (JSONException e) {
            Log.e("refine", "toJsonObject error", e);
            // A put failure returns an empty string instead of partial JSON.
            return "";
        }
        return jsonObject.toString();
    }

    public static IngredientsRefineItem fromJson(String jsonStr) {
        IngredientsRefineItem refineItem = new IngredientsRefineItem();
        // Null or empty input, a missing key or malformed JSON (which is logged) all leave the
        // count at 0, so the returned item is unselected rather than null.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                refineItem.setMaxIngredientsCount(jsonObject.optInt("max_ingredients_count", 0));
            } catch (JSONException e) {
                Log.e("refine", "fromJson error", e);
            }
        }
        return refineItem;
    }

}
