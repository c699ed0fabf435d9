// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools.widget;

import android.content.Context;
import android.widget.ProgressBar;

/** A spinner. */
public class KGLoading2 extends ProgressBar {
    public KGLoading2(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
