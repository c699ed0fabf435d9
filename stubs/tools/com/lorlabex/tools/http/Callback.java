// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools.http;

public interface Callback {
    /** The request failed: no 2xx reply, or no reply at all. */
    void onError(KGResponse response);

    /** A 2xx reply. */
    void onResponse(KGResponse response);
}
