/*
 * Holds one recipe and passes it between components as a Parcelable. A recipe is built either from
 * a JSON object through fromJSONObject or from a database cursor row through generateMapObject.
 * Scalar fields come straight from JSON keys or columns. The four list-like parts (health labels,
 * diet labels, ingredient lines and the nutrient digest) are also kept as a gzip-compressed JSON
 * blob, which the cursor path loads with a separate database request and unpacks. Bookmark state
 * and a missing blob are read from the database on demand rather than stored, and equality and
 * hashing depend on uri alone.
 */
package com.caldato.baseapp.sqlite.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldato.baseapp.http.model.NutrientInfo;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TableBookmarks;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.utils.GZipUtil;
import com.caldato.baseapp.utils.JsonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeModel implements Parcelable {

    /**
     * Both ids start at -1 (see the private constructor) and change only when a cursor row or
     * setId supplies them.
     */
    private Long pageID;
    private Long id;
    private String label;
    private String image;
    private String source;
    private String sourceImage;

    private String uri;
    private String sourceUrl;
    private String shareUrl;

    private double calories;
    private double totalWeight;
    private double yield;
    private double daily;

    private List<String> healthLabels = new ArrayList<>();
    private List<String> dietLabels = new ArrayList<>();
    private List<String> ingredientLines = new ArrayList<>();
    private LinkedHashMap<String, NutrientInfo> nutrients = new LinkedHashMap<>();

    /**
     * Position of the recipe in its result page; generateMapObject fills it from the page_location
     * column, while fromJSONObject leaves it 0 until setResponseOrder is called.
     */
    private int responseOrder;

    /**
     * Gzip-compressed JSON holding the healthLabels, dietLabels, ingredientLines and digest
     * arrays; set by fromJSONObject or fetched lazily by getBlob.
     */
    private byte[] blob;

    //=============CONSTRUCT=================
    private RecipeModel() {
        // -1 marks ids that no cursor row or setId has supplied yet.
        pageID = id = -1L;
    }

    //=============GETTERS=================
    public int getResponseOrder() {
        return responseOrder;
    }

    public void setResponseOrder(int order) {
        responseOrder = order;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPageID() {
        return pageID;
    }

    protected void setPageID(Long pageID) {
        this.pageID = pageID;
    }

    public String getLabel() {
        return label;
    }

    protected void setLabel(String label) {
        this.label = label;
    }

    public String getImage() {
        return image;
    }

    protected void setImage(String image) {
        this.image = image;
    }

    public String getSource() {
        return source;
    }

    protected void setSource(String source) {
        this.source = source;
    }

    public String getSourceImage() {
        return sourceImage;
    }

    protected void setSourceImage(String image) {
        sourceImage = image;
    }

    public String getUri() {
        return uri;
    }

    protected void setUri(String uri) {
        this.uri = uri;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    protected void setSourceUrl(String url) {
        sourceUrl = url;
    }

    public String getShareUrl() {
        return shareUrl;
    }
    protected void setShareUrl(String shareAs) {
        shareUrl = shareAs;
    }

    public double getCalories() {
        return calories;
    }

    protected void setCalories(double calories) {
        this.calories = calories;
    }

    public double getTotalWeight() {
        return totalWeight;
    }
    public void setTotalWeight(double weight) {
        totalWeight = weight;
    }

    public double getYield() {
        return yield;
    }

    protected void setYield(double yield) {
        this.yield = yield;
    }

    public double getDaily() {
        return daily;
    }

    protected void setDaily(double daily) {
        this.daily = daily;
    }

    public boolean isBookmarked() {
        // Runs a database query on every call; the answer is not cached in this object.
        return DBUtil.executeDBRequest(new TableBookmarks.GetInBookmarks(this));
    }

    public void setBookmarked(boolean bookmarked) {
        // Add or remove runs inside one transaction. On any exception the error is printed and
        // swallowed, the transaction is ended without setTransactionSuccessful, and the method
        // still returns normally.
        try {
            DBUtil.beginTransaction();
            if (bookmarked) {
                DBUtil.executeDBRequest(new TableBookmarks.AddBookmark(this));
            } else {
                DBUtil.executeDBRequest(new TableBookmarks.RemoveBookmark(this));
            }
            DBUtil.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Checked first so endTransaction runs only when a transaction is actually open, for
            // example when beginTransaction itself threw.
            if (DBUtil.inTransaction()) {
                DBUtil.endTransaction();
            }
        }
    }

    public List<String> getHealthLabels() {
        return healthLabels;
    }

    protected void setHealthLabels(List<String> labels) {
        healthLabels = labels;
    }

    public List<String> getDietLabels() {
        return dietLabels;
    }

    protected void setDietLabels(List<String> labels) {
        dietLabels = labels;
    }

    public List<String> getIngredientLines() {
        return ingredientLines;
    }

    protected void setIngredientLines(List<String> lines) {
        ingredientLines = lines;
    }

    public LinkedHashMap<String, NutrientInfo> getNutrients() {
        return nutrients;
    }

    protected void setNutrients(LinkedHashMap<String, NutrientInfo> nutrientInfos) {
        nutrients = nutrientInfos;
    }

    public byte[] getBlob() {
        // Loads once from the database and caches the bytes; if the query returns null the field
        // stays null and the next call queries again.
        if (blob == null) {
            blob = DBUtil.executeDBRequest(new TableRecipes.GetRecipeData(this));
        }
        return blob;
    }

    protected void setBlob(byte[] b) {
        blob = b;
    }

    //=============METHODS=================
    public NutrientInfo getNutrientInfo(int index) {

        // Copies the map values into an array in insertion order, which is the digest order, on
        // each call. Example: with digest labels Fat, Carbs, Protein, index 1 gives Carbs; an
        // index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
        NutrientInfo[] infos = new NutrientInfo[nutrients.size()];
        nutrients.values().toArray(infos);

        return infos[index];
    }

    public double getCaloriesPerServing() {
        return getCaloriesPerServing(getYield());
    }

    public double getCaloriesPerServing(double yield) {
        // Plain double division: calories 1200 and yield 4 give 300. A yield of 0 gives Infinity,
        // or NaN when calories is also 0, rather than an exception.
        return calories / yield;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecipeModel)) return false;

        RecipeModel that = (RecipeModel) o;

        // Two models with the same uri are equal even if their ids, labels or other fields differ,
        // which matches hashCode below.
        return uri.equals(that.uri);

    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return "RecipeModel{" +
                "label='" + label + '\'' +
                ", source='" + source + '\'' +
                ", uri='" + uri + '\'' +
                ", sourceUrl='" + sourceUrl + '\'' +
                ", calories=" + calories +
                ", totalWeight=" + totalWeight +
                '}';
    }

    //=============JSON=================
    public static RecipeModel fromJSONObject(JSONObject jsonObject) {
        try {
            // Keys that are absent or fail JsonUtil.hasValidKey leave the defaults: null strings,
            // 0 for numbers, empty lists and map, and -1 ids.
            RecipeModel recipeModel = new RecipeModel();

            if (JsonUtil.hasValidKey(jsonObject, "label"))
                recipeModel.setLabel(jsonObject.getString("label"));
            if (JsonUtil.hasValidKey(jsonObject, "image"))
                recipeModel.setImage(jsonObject.getString("image"));
            if (JsonUtil.hasValidKey(jsonObject, "source"))
                recipeModel.setSource(jsonObject.getString("source"));
            if (JsonUtil.hasValidKey(jsonObject, "sourceIcon"))
                recipeModel.setSourceImage(jsonObject.getString("sourceIcon"));
            if (JsonUtil.hasValidKey(jsonObject, "uri"))
                recipeModel.setUri(jsonObject.getString("uri"));
            if (JsonUtil.hasValidKey(jsonObject, "url"))
                recipeModel.setSourceUrl(jsonObject.getString("url"));
            if (JsonUtil.hasValidKey(jsonObject, "shareAs"))
                recipeModel.setShareUrl(jsonObject.getString("shareAs"));
            if (JsonUtil.hasValidKey(jsonObject, "calories"))
                recipeModel.setCalories(jsonObject.getDouble("calories"));
            if (JsonUtil.hasValidKey(jsonObject, "totalWeight"))
                recipeModel.setTotalWeight(jsonObject.getDouble("totalWeight"));
            if (JsonUtil.hasValidKey(jsonObject, "yield"))
                recipeModel.setYield(jsonObject.getDouble("yield"));

            // The daily value comes from the nested path totalDaily.ENERC_KCAL.quantity; if any
            // level is missing, daily stays 0.
            if (JsonUtil.hasValidKey(jsonObject, "totalDaily")) {
                JSONObject dailyJson = jsonObject.getJSONObject("totalDaily");
                if (JsonUtil.hasValidKey(dailyJson, "ENERC_KCAL")) {
                    JSONObject kCalJson = dailyJson.getJSONObject("ENERC_KCAL");
                    if (JsonUtil.hasValidKey(kCalJson, "quantity"))
                        recipeModel.setDaily(kCalJson.getDouble("quantity"));
                }
            }

            if (JsonUtil.hasValidKey(jsonObject, "healthLabels"))
                recipeModel.setHealthLabels(JsonUtil.getStringList(jsonObject, "healthLabels"));

            if (JsonUtil.hasValidKey(jsonObject, "dietLabels"))
                recipeModel.setDietLabels(JsonUtil.getStringList(jsonObject, "dietLabels"));
            if (JsonUtil.hasValidKey(jsonObject, "ingredientLines"))
                recipeModel.setIngredientLines(JsonUtil.getStringList(jsonObject, "ingredientLines"));

            if (JsonUtil.hasValidKey(jsonObject, "digest")) {
                JSONArray nutrientsArray = jsonObject.getJSONArray("digest");
                LinkedHashMap<String, NutrientInfo> nutrientInfoLinkedHashMap = new LinkedHashMap<>();
                // Entries are keyed by their label, so a repeated label replaces the earlier value
                // but keeps the first entry's position. Entries for which
                // NutrientInfo.fromJSONObject returns null are skipped.
                for (int i = 0; i < nutrientsArray.length(); i++) {
                    NutrientInfo nutrientInfo = NutrientInfo.fromJSONObject(nutrientsArray.getJSONObject(i));
                    if (nutrientInfo != null) {
                        nutrientInfoLinkedHashMap.put(nutrientInfo.getLabel(), nutrientInfo);
                    }
                }
                recipeModel.setNutrients(nutrientInfoLinkedHashMap);
            }

            // The blob repeats only the four array fields in their raw JSON form, so
            // generateMapObject can rebuild the lists and nutrients from it; scalar fields are not
            // included.
            JSONObject blobJson = new JSONObject();

            if (JsonUtil.hasValidKey(jsonObject, "healthLabels"))
                blobJson.put("healthLabels", jsonObject.getJSONArray("healthLabels"));

            if (JsonUtil.hasValidKey(jsonObject, "dietLabels"))
                blobJson.put("dietLabels", jsonObject.getJSONArray("dietLabels"));

            if (JsonUtil.hasValidKey(jsonObject, "ingredientLines"))
                blobJson.put("ingredientLines", jsonObject.getJSONArray("ingredientLines"));

            if (JsonUtil.hasValidKey(jsonObject, "digest"))
                blobJson.put("digest", jsonObject.getJSONArray("digest"));

            recipeModel.setBlob(GZipUtil.zip(blobJson.toString()));

            return recipeModel;
        } catch (JSONException e) {
            // Any JSON type mismatch, such as a non-numeric calories value, discards the whole
            // recipe and the caller gets null.
            e.printStackTrace();
            return null;
        }
    }

    //=============MAP OBJECT=================
    public static RecipeModel generateMapObject(Cursor cursor) {
        // The cursor must be on a row. An empty cursor, or one before the first or after the last
        // row, returns null without reading any column.
        if (cursor.getCount() > 0 && !(cursor.isBeforeFirst() || cursor.isAfterLast())) {

            RecipeModel recipeModel = new RecipeModel();

            recipeModel.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            recipeModel.setPageID(cursor.getLong(cursor.getColumnIndex("page_id")));
            recipeModel.setLabel(cursor.getString(cursor.getColumnIndex("label")));
            recipeModel.setImage(cursor.getString(cursor.getColumnIndex("image")));
            recipeModel.setSource(cursor.getString(cursor.getColumnIndex("source")));
            recipeModel.setSourceImage(cursor.getString(cursor.getColumnIndex("source_icon")));
            recipeModel.setUri(cursor.getString(cursor.getColumnIndex("uri")));
            recipeModel.setSourceUrl(cursor.getString(cursor.getColumnIndex("source_url")));
            recipeModel.setShareUrl(cursor.getString(cursor.getColumnIndex("share_url")));
            recipeModel.setCalories(cursor.getDouble(cursor.getColumnIndex("calories")));
            recipeModel.setTotalWeight(cursor.getDouble(cursor.getColumnIndex("total_weight")));
            recipeModel.setYield(cursor.getDouble(cursor.getColumnIndex("yield")));
            recipeModel.setDaily(cursor.getDouble(cursor.getColumnIndex("daily")));
            recipeModel.setResponseOrder(cursor.getInt(cursor.getColumnIndex("page_location")));

            // The request is built from the model after all scalar columns are set. The fetched
            // bytes are not stored in the blob field, so a later getBlob call queries again.
            byte[] blob = DBUtil.executeDBRequest(new TableRecipes.GetRecipeData(recipeModel));

            // Without a blob the lists and nutrients stay empty. A blob that does not parse as
            // JSON makes the whole method return null.
            if (blob != null) {
                try {
                    JSONObject json = new JSONObject(GZipUtil.unzip(blob));

                    if (JsonUtil.hasValidKey(json, "healthLabels"))
                        recipeModel.setHealthLabels(JsonUtil.getStringList(json, "healthLabels"));

                    if (JsonUtil.hasValidKey(json, "dietLabels"))
                        recipeModel.setDietLabels(JsonUtil.getStringList(json, "dietLabels"));
                    if (JsonUtil.hasValidKey(json, "ingredientLines"))
                        recipeModel.setIngredientLines(JsonUtil.getStringList(json, "ingredientLines"));

                    if (JsonUtil.hasValidKey(json, "digest")) {
                        JSONArray nutrientsArray = json.getJSONArray("digest");
                        LinkedHashMap<String, NutrientInfo> nutrientInfoLinkedHashMap = new LinkedHashMap<>();
                        for (int i = 0; i < nutrientsArray.length(); i++) {
                            NutrientInfo nutrientInfo = NutrientInfo.fromJSONObject(nutrientsArray.getJSONObject(i));
                            if (nutrientInfo != null) {
                                nutrientInfoLinkedHashMap.put(nutrientInfo.getLabel(), nutrientInfo);
                            }
                        }
                        recipeModel.setNutrients(nutrientInfoLinkedHashMap);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return recipeModel;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, because the parcel
        // stores values without names.
        dest.writeInt(responseOrder);
        dest.writeLong(id);
        dest.writeLong(pageID);
        dest.writeString(label);
        dest.writeString(image);
        dest.writeString(source);
        dest.writeString(sourceImage);
        dest.writeString(uri);
        dest.writeString(sourceUrl);
        dest.writeString(shareUrl);
        dest.writeDouble(calories);
        dest.writeDouble(totalWeight);
        dest.writeDouble(yield);
        dest.writeDouble(daily);
        dest.writeStringList(healthLabels);
        dest.writeStringList(dietLabels);
        dest.writeStringList(ingredientLines);
        // writeMap walks the LinkedHashMap in insertion order, and readMap in the constructor puts
        // entries back in that order, so nutrient order and getNutrientInfo indexes survive
        // parcelling.
        dest.writeMap(nutrients);
        // May run a database query while parcelling. A missing blob is written with length -1 and
        // read back as null.
        byte[] blob = getBlob();
        dest.writeInt(blob != null ? blob.length : -1);
        dest.writeByteArray(blob);
    }

    private RecipeModel(Parcel in) {
        responseOrder = in.readInt();
        id = in.readLong();
        pageID = in.readLong();
        label = in.readString();
        image = in.readString();
        source = in.readString();
        sourceImage = in.readString();
        uri = in.readString();
        sourceUrl = in.readString();
        shareUrl = in.readString();
        calories = in.readDouble();
        totalWeight = in.readDouble();
        yield = in.readDouble();
        daily = in.readDouble();
        // Each list is created fresh because readStringList fills an existing list instead of
        // returning a new one.
        healthLabels = new ArrayList<>();
        in.readStringList(healthLabels);
        dietLabels = new ArrayList<>();
        in.readStringList(dietLabels);
        ingredientLines = new ArrayList<>();
        in.readStringList(ingredientLines);
        nutrients = new LinkedHashMap<>();
        in.readMap(nutrients, NutrientInfo.class.getClassLoader());
        // This is the length prefix from writeToParcel. When it is 0 or more, an array of that
        // size is allocated, and readByteArray then reads the array's own length and bytes into
        // it.
        int length = in.readInt();
        // createByteArray takes the -1 that writeByteArray wrote for a missing blob.
        blob = length < 0 ? in.createByteArray() : new byte[length];
        if (blob != null) in.readByteArray(blob);
    }

    public static final Parcelable.Creator<RecipeModel> CREATOR = new Creator<RecipeModel>() {
        @Override
        public RecipeModel createFromParcel(Parcel source) {
            return new RecipeModel(source);
        }

        @Override
        public RecipeModel[] newArray(int size) {
            return new RecipeModel[size];
        }
    };
}
