// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools.http;

import com.lorlabex.tools.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP request run on a worker thread. A 2xx reply goes to Callback.onResponse, anything else
 * or an exception to onError, on the main thread unless backOnThread() was called.
 */
public class KGRequest {
    private String url;
    private String method = "POST";
    private KGRequestBody body = new KGRequestBody();
    private Callback callback;
    private boolean backOnThread;

    public KGRequest url(String url) {
        this.url = url;
        return this;
    }

    /** Sends a GET, with the body in the query string. */
    public KGRequest get() {
        method = "GET";
        return this;
    }

    public KGRequest body(KGRequestBody body) {
        this.body = body;
        return this;
    }

    public KGRequest callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /** Calls the callback on the worker thread instead of the main thread. */
    public KGRequest backOnThread() {
        backOnThread = true;
        return this;
    }

    public void start() {
        new Thread(this::execute, "KGRequest").start();
    }

    private void execute() {
        KGResponse response;
        boolean ok = false;
        try {
            String form = body.toString();
            boolean query = "GET".equals(method) && !form.isEmpty();
            HttpURLConnection connection = (HttpURLConnection) new URL(query ? url + (url.contains("?") ? "&" : "?") + form : url).openConnection();
            connection.setRequestMethod(method);
            if (!"GET".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            ok = code / 100 == 2;
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            response = new KGResponse(code, text, ok ? null : "HTTP " + code + " " + text);
        } catch (IOException e) {
            response = new KGResponse(-1, "", e.toString());
        }
        final KGResponse result = response;
        final boolean success = ok;
        Runnable deliver = () -> {
            if (success) {
                callback.onResponse(result);
            } else {
                callback.onError(result);
            }
        };
        if (backOnThread) {
            deliver.run();
        } else {
            ThreadUtil.runOnUI(deliver);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
