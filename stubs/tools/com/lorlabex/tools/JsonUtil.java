// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /** JSONObject.put without the checked exception; a failure is logged. */
    public static void put(JSONObject jsonObject, String name, Object value) {
        try {
            jsonObject.put(name, value);
        } catch (JSONException e) {
            KGLog.w("[sdk-log]", "[JsonUtil|put]==> name: " + name, e);
        }
    }
}
