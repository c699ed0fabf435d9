package com.lorlabex.sharesdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * A share platform: configured once, then signs a user in or shares. Sign-in results reach the
 * host app through KGShareSDK's callback, share results through the ShareCallback.
 */
public abstract class BaseSocial {

    /** Receives the result of share: 0 when the share was handed on, -1 when it could not be. */
    public interface ShareCallback {
        void onResult(String socialType, int code);
    }

    public abstract void initWithConfig(JSONObject configs);

    public abstract void auth(Map<String, String> socialInfo);

    public abstract void share(Map<String, Object> params, ShareCallback callback);

    public abstract String getSocialType();
}
