// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools.http;

/** Form parameters joined as name=value&… in the order added; the caller encodes the values. */
public class KGRequestBody {
    private final StringBuilder form = new StringBuilder();

    public KGRequestBody add(String name, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(name).append('=').append(value);
        return this;
    }

    @Override
    public String toString() {
        return form.toString();
    }
}
