/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private JSONUtil() {
    }

    public static List<JSONObject> convertJsonArrayToJsonObjectList(JSONArray array) throws JSONException {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    /** @return whether the text is a JSON array; false for any other text */
    public static boolean isJsonArray(String text) throws JSONException {
        try {
            new JSONArray(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
