// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class KGHttp {
    /** RFC 3986 percent-encoding of value's UTF-8 bytes: all but A-Z a-z 0-9 - . _ ~ is encoded. */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
