// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KGTools {
    private static Activity activity;

    /** The host app hands in its current Activity. */
    public static void init(Activity currentActivity) {
        activity = currentActivity;
    }

    public static Activity getActivity() {
        return activity;
    }

    /** Lays the view full size over the Activity's content, so below any action bar. */
    public static void showKGView(KGViewGroup view) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.requestFocus();
    }

    /** The MD5 digest of value's UTF-8 bytes in lower-case hex. */
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the web view out of its parent and destroys it; returns null for the caller to keep. */
    public static KGWebView destroyWebView(ViewGroup parent, KGWebView webView) {
        if (webView != null) {
            parent.removeView(webView);
            webView.destroy();
        }
        return null;
    }
}
