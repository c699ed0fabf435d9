// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools.http;

public class KGResponse {
    private final int code;
    private final String body;
    private final String message;

    KGResponse(int code, String body, String message) {
        this.code = code;
        this.body = body;
        this.message = message;
    }

    /** The reply's body. */
    public String string() {
        return body;
    }

    /** Why the request failed, or null when it did not. */
    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return "KGResponse{code=" + code + ", message=" + message + ", body=" + body + "}";
    }
}
