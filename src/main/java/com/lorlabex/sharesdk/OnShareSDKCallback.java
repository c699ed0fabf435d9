package com.lorlabex.sharesdk;

import org.json.JSONObject;

/**
 * The host app's listener for sign-in results: {"code":…,"message":…,"data":…}.
 */
public interface OnShareSDKCallback {
    void onShareSDKCallback(JSONObject jsonObject);
}
