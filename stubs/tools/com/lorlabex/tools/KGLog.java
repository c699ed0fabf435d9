// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools;

import android.util.Log;

public class KGLog {
    /** Logs msg followed by each of args. */
    public static void i(String tag, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(msg);
        for (Object arg : args) {
            sb.append(arg);
        }
        Log.i(tag, sb.toString());
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
