// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools.widget;

import android.content.Context;
import android.webkit.WebView;

public class KGWebView extends WebView {
    public KGWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
