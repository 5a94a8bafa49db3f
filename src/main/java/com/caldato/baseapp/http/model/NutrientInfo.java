/*
 * Holds one nutrient row (label, unit, total, daily value and an RDI flag) with any nested
 * sub-nutrients. It is built from server JSON and passed between Android components as a
 * Parcelable. fromJSONObject fills only the fields whose keys pass JsonUtil.hasValidKey and
 * recurses into the "sub" array, so the result is a tree. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them. The group checks compare the label to fixed
 * names.
 */
package com.caldato.baseapp.http.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldato.baseapp.utils.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NutrientInfo implements Parcelable {
    private String label;
    private String unit;
    /**
     * total and daily stay 0 when their keys are absent, and hasRDI stays false.
     */
    private double total;
    private double daily;
    private boolean hasRDI;
    /**
     * Null after JSON parsing when "sub" is missing, but never null after a Parcel round trip,
     * because the Parcel constructor always creates the list.
     */
    private ArrayList<NutrientInfo> subElements;

    //region Getters

    public String getLabel() {
        return label;
    }

    protected void setLabel(String label) {
        this.label = label;
    }

    public String getUnit() {
        return unit;
    }

    protected void setUnit(String unit) {
        this.unit = unit;
    }

    public double getTotal() {
        return total;
    }

    protected void setTotal(double total) {
        this.total = total;
    }

    public double getDaily() {
        return daily;
    }

    protected void setDaily(double daily) {
        this.daily = daily;
    }

    public boolean isHasRDI() {
        return hasRDI;
    }

    protected void setHasRDI(boolean hasRDI) {
        this.hasRDI = hasRDI;
    }

    public ArrayList<NutrientInfo> getSubElements() {
        return subElements;
    }

    protected void setSubElements(ArrayList<NutrientInfo> subElements) {
        this.subElements = subElements;
    }

    public boolean isProteinGroup() {
        // The label stays null when the JSON had none; that is no group.
        return PROTEIN.equals(label);
    }

    public boolean isFatGroup() {
        // Exact, case-sensitive match, so a label of "fat" is not the fat group.
        return FAT.equals(label);
    }

    public boolean isCarbsGroup() {
        return CARBS.equals(label);
    }

    //endregion

    private NutrientInfo() {
    }

    public static NutrientInfo fromJSONObject(JSONObject object) {
        try {
            NutrientInfo nutrientInfo = new NutrientInfo();

            if (JsonUtil.hasValidKey(object, KEY_LABEL)) {
                nutrientInfo.setLabel(object.getString(KEY_LABEL));
            }

            if (JsonUtil.hasValidKey(object, KEY_UNIT)) {
                nutrientInfo.setUnit(object.getString(KEY_UNIT));
            }

            if (JsonUtil.hasValidKey(object, KEY_TOTAL)) {
                nutrientInfo.setTotal(object.getDouble(KEY_TOTAL));
            }

            if (JsonUtil.hasValidKey(object, KEY_DAILY)) {
                nutrientInfo.setDaily(object.getDouble(KEY_DAILY));
            }

            if (JsonUtil.hasValidKey(object, KEY_HAS_RDI)) {
                nutrientInfo.setHasRDI(object.getBoolean(KEY_HAS_RDI));
            }

            // Each array element is parsed by this same method, so nesting depth follows the JSON.
            // An element that is not an object makes getJSONObject throw, and the whole parse then
            // returns null.
            if (JsonUtil.hasValidKey(object, KEY_SUB_ELEMENTS)) {
                nutrientInfo.setSubElements(new ArrayList<NutrientInfo>());
                JSONArray subNutritionsArray = object.getJSONArray(KEY_SUB_ELEMENTS);
                for (int i = 0; i < subNutritionsArray.length(); i++) {
                    JSONObject subElementObject = subNutritionsArray.getJSONObject(i);
                    NutrientInfo subElementNutrientInfo = NutrientInfo.fromJSONObject(subElementObject);
                    nutrientInfo.getSubElements().add(subElementNutrientInfo);
                }
            }

            return nutrientInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    //region Parcelable

    private NutrientInfo(Parcel parcel) {
        label = parcel.readString();
        unit = parcel.readString();
        total = parcel.readDouble();
        daily = parcel.readDouble();
        // hasRDI travels as one byte, 1 for true and 0 for false.
        hasRDI = (parcel.readByte() == 1);
        subElements = new ArrayList<NutrientInfo>();
        // Uses this class's CREATOR for each element, matching writeTypedList in writeToParcel.
        parcel.readTypedList(subElements, CREATOR);
    }

    public static final Creator<NutrientInfo> CREATOR = new Creator<NutrientInfo>() {

        @Override
        public NutrientInfo createFromParcel(Parcel source) {
            return new NutrientInfo(source);
        }

        @Override
        public NutrientInfo[] newArray(int size) {
            return new NutrientInfo[size];
        }

    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor field by field; a field added or moved on
        // one side only shifts every later read.
        dest.writeString(label);
        dest.writeString(unit);
        dest.writeDouble(total);
        dest.writeDouble(daily);
        dest.writeByte((byte) (hasRDI ? 1 : 0));
        dest.writeTypedList(subElements);
    }

    //endregion Parcelable

    //region Constants

    //Nutrient group labels
    private static final String PROTEIN = "Protein";
    private static final String FAT = "Fat";
    private static final String CARBS = "Carbs";

    //Json Keys
    private final static String KEY_LABEL = "label";
    private final static String KEY_UNIT = "unit";
    private final static String KEY_TOTAL = "total";
    private final static String KEY_DAILY = "daily";
    private final static String KEY_HAS_RDI = "hasRDI";
    private final static String KEY_SUB_ELEMENTS = "sub";

    //endregion

}
