// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools.widget;

import android.content.Context;
import android.view.View;

/** A translucent view that takes every touch, so nothing below it can be tapped. */
public class KGMaskView extends View {
    public KGMaskView(Context context) {
        super(context);
        setBackgroundColor(0x66000000);
        setClickable(true);
    }
}
