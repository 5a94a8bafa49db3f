package com.caldato.baseapp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * @param key  name of json key
     * @return List of strings in a key
     */
    public static List<String> getStringList(JSONObject json, String key) throws JSONException {
        List<String> list = null;
        JSONArray jsonArray = json.getJSONArray(key);
        int count = jsonArray.length();
        list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(jsonArray.getString(i));
        }

        return list;
    }

    /**
     * Check if JSON key exists and not null
     *
     * @param json JSONObject
     * @param key  name of json key
     * @return Return if key is valid or not null
     */
    public static boolean hasValidKey(JSONObject json, String key) {
        // True only when the key is present and its value is not JSON null.
        return json.has(key) && !json.isNull(key);
    }

    /**
     * Passes through getDecimal, so the value comes back rounded to 2 places. For example, 3.14159
     * becomes 3.14.
     */
    public static double readDouble(JSONObject json, String key) throws JSONException {
        return readDecimal(json, key).doubleValue();
    }

    public static BigDecimal readDecimal(JSONObject json, String key) throws JSONException {
        return DecimalUtil.getDecimal(json.getDouble(key));
    }

}
