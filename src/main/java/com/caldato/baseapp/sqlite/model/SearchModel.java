/*
 * Represents a saved search: its text, time, result count and chosen filters. The public
 * constructor packs the filters into one JSON string, filtersString, so they fit a single database
 * column. Rows come back through generateMapObject. getRestrictions, getDietTypes, getCalories and
 * getIngredients parse that string again on every call, and return null when there is no string or
 * the key cannot be read. The model is also a Parcelable that carries filtersString as plain text.
 */
package com.caldato.baseapp.sqlite.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldato.baseapp.refine.CaloriesRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefineItem;
import com.caldato.baseapp.refine.IngredientsRefineItem;
import com.caldato.baseapp.refine.RefineItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchModel implements Parcelable {

    private Long id;
    private long time;
    private String search;
    /**
     * JSON text with calories, ingredients, dietTypes and restrictions keys; null when the model
     * was built without refine items.
     */
    private String filtersString;
    private int elementsCount;

    //=============CONSTRUCT=================
    private SearchModel() {
        // Used only by generateMapObject, whose setters then overwrite the id, time and the other
        // fields.
        this(System.currentTimeMillis(), null, null);
    }

    private static final String RESTRICTIONS_STRING = "restrictions";
    private static final String DIET_STRING = "dietTypes";
    private static final String CALORIES_STRING = "calories";
    private static final String INGREDIENTS_STRING = "ingredients";

    public SearchModel(long time, String search, List<RefineItem> refineItems) {
        id = -1L;
        this.time = time;
        this.search = search;

        // With null refineItems no JSON is built and filtersString stays null, so every filter
        // getter returns null.
        if (refineItems != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray restrictionsArray = new JSONArray();
                JSONArray dietTypesArray = new JSONArray();

                String calories = null;
                String ingredients = null;

                // Example: items diet=balanced and health=vegan give dietTypes [balanced] and
                // restrictions [vegan]. A second CaloriesRefineItem or IngredientsRefineItem
                // overwrites the first, and items of any other type are ignored.
                for (RefineItem refineItem : refineItems) {
                    if (refineItem instanceof CheckBoxRefineItem) {
                        CheckBoxRefineItem item = (CheckBoxRefineItem) refineItem;
                        // diet values go to the diet types array, health values to the restrictions array
                        if (item.getKey().equals("diet")) {
                            dietTypesArray.put(item.getValue());
                        } else if (item.getKey().equals("health")) {
                            restrictionsArray.put(item.getValue());
                        } else {
                            // IllegalArgumentException is not a JSONException, so the catch below
                            // does not handle it and it leaves the constructor.
                            throw new IllegalArgumentException("filter isn't supported");
                        }
                    } else {
                        if (refineItem instanceof CaloriesRefineItem) {
                            calories = ((CaloriesRefineItem) refineItem).toJson();
                        } else if (refineItem instanceof IngredientsRefineItem) {
                            ingredients = ((IngredientsRefineItem) refineItem).toJson();
                        }
                    }
                }

                // In org.json, putting a null value removes the key. When no calories or
                // ingredients item was given, the key is absent and getCalories or getIngredients
                // later returns null through the caught JSONException.
                jsonObject.put(CALORIES_STRING, calories);
                jsonObject.put(INGREDIENTS_STRING, ingredients);
                jsonObject.put(DIET_STRING, dietTypesArray);
                // Restrictions are always stored as an array, so getRestrictions returns a list,
                // never null, for a model built here.
                jsonObject.put(RESTRICTIONS_STRING, restrictionsArray);

                filtersString = jsonObject.toString();
            } catch (JSONException e) {
                // After a JSONException, filtersString stays null.
                e.printStackTrace();
            }
        }
    }

    //=============GETTERS=================
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSearch() {
        return search;
    }

    protected void setSearch(String search) {
        this.search = search;
    }

    public String getFiltersString() {
        return filtersString;
    }

    protected void setFiltersString(String filtersString) {
        this.filtersString = filtersString;
    }

    public int getElementsCount() {
        return elementsCount;
    }

    public void setElementsCount(int elementsCount) {
        this.elementsCount = elementsCount;
    }

    //=============MAP OBJECT=================
    public static SearchModel generateMapObject(Cursor cursor) {

        // Unlike RecipeModel.generateMapObject, this method makes no position check, so the cursor
        // must already be on a row.
        SearchModel searchModel = new SearchModel();

        searchModel.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        searchModel.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        searchModel.setSearch(cursor.getString(cursor.getColumnIndex("search")));
        searchModel.setFiltersString(cursor.getString(cursor.getColumnIndex("refines")));
        searchModel.setElementsCount(cursor.getInt(cursor.getColumnIndex("elements_count")));

        return searchModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor; time follows search rather than id.
        dest.writeLong(id);
        dest.writeString(search);
        dest.writeLong(time);
        dest.writeString(filtersString);
        dest.writeInt(elementsCount);
    }

    private SearchModel(Parcel in) {
        id = in.readLong();
        search = in.readString();
        time = in.readLong();
        filtersString = in.readString();
        elementsCount = in.readInt();
    }

    public static final Parcelable.Creator<SearchModel> CREATOR = new Creator<SearchModel>() {
        @Override
        public SearchModel createFromParcel(Parcel source) {
            return new SearchModel(source);
        }

        @Override
        public SearchModel[] newArray(int size) {
            return new SearchModel[size];
        }
    };

    public List<String> getRestrictions() {
        // Reparses filtersString on each call and returns a new list. The result is null when
        // there is no string or the restrictions array is missing or malformed.
        if (filtersString != null) {
            try {
                JSONObject jsonObject = new JSONObject(filtersString);
                JSONArray jsonArray = jsonObject.getJSONArray(RESTRICTIONS_STRING);
                List<String> list = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }

                return list;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public List<String> getDietTypes() {
        if (filtersString != null) {
            try {
                JSONObject jsonObject = new JSONObject(filtersString);
                // Same parsing as getRestrictions, applied to the dietTypes array.
                JSONArray jsonArray = jsonObject.getJSONArray(DIET_STRING);
                List<String> list = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }

                return list;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getCalories() {
        if (filtersString != null) {
            try {
                JSONObject jsonObject = new JSONObject(filtersString);
                // getString also turns a non-string value into text; a missing key throws, and the
                // method returns null.
                return jsonObject.getString(CALORIES_STRING);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getIngredients() {
        if (filtersString != null) {
            try {
                JSONObject jsonObject = new JSONObject(filtersString);
                // Returns the JSON text that IngredientsRefineItem.toJson produced, or null when
                // no ingredients item was given.
                return jsonObject.getString(INGREDIENTS_STRING);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
