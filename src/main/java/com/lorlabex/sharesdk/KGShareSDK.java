package com.lorlabex.sharesdk;

/**
 * Holds the listener that the host app hands in, for every platform to report to.
 */
public class KGShareSDK {
    private static final KGShareSDK INSTANCE = new KGShareSDK();

    private OnShareSDKCallback callback;

    public static KGShareSDK getInstance() {
        return INSTANCE;
    }

    public OnShareSDKCallback getCallback() {
        return callback;
    }

    public void setCallback(OnShareSDKCallback callback) {
        this.callback = callback;
    }
}
