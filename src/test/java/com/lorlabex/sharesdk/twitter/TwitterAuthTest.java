package com.lorlabex.sharesdk.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.tools.KGTools;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterAuthTest {
    static final String CALLBACK_URL = "https://app.example/twitter-callback";

    private Activity activity;
    private TwitterOAuthStandIn server;
    private final KGTwitterHelper helper = new KGTwitterHelper();
    private final List<JSONObject> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.init(activity);
        KGShareSDK.getInstance().setCallback(results::add);
        server = new TwitterOAuthStandIn("key", "secret", CALLBACK_URL, "42", "tester");
        helper.initWithConfig(config(server, "secret"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static JSONObject config(TwitterOAuthStandIn server, String consumerSecret) throws Exception {
        return new JSONObject().put("oauth_consumer_key", "key").put("oauth_consumer_secret", consumerSecret)
                .put("callback_url", CALLBACK_URL)
                .put("oauth_request_token_url", server.url("/oauth/request_token"))
                .put("authorize_url", server.url("/oauth/authorize"))
                .put("access_token_url", server.url("/oauth/access_token"));
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static TwitterView overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TwitterView) {
                return (TwitterView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** Acts as the browser: fetches url without following the redirect and returns its Location. */
    static String browse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    static WebView webView(TwitterView view) {
        return (WebView) view.getChildAt(0);
    }

    private WebView startSignIn() throws Exception {
        helper.auth(new HashMap<>());
        idleUntil(() -> overlay(activity) != null);
        return webView(overlay(activity));
    }

    private void redirect(WebView webView, String url) {
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void signsInAndReportsUserAndAccessToken() throws Exception {
        WebView webView = startSignIn();
        String authorizeUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(authorizeUrl, authorizeUrl.contains("oauth_consumer_key=key&"));
        assertTrue(authorizeUrl, authorizeUrl.contains("oauth_token="));
        assertTrue(authorizeUrl, authorizeUrl.contains("oauth_signature="));

        redirect(webView, browse(authorizeUrl));
        idleUntil(() -> !results.isEmpty());

        JSONObject result = results.get(0);
        assertEquals(0, result.getInt("code"));
        assertEquals("ok", result.getString("message"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("auth", data.getString("type"));
        assertEquals("twitter", data.getString("platform"));
        assertEquals("42", data.getJSONObject("social_info").getString("user_id"));
        assertEquals("tester", data.getJSONObject("social_info").getString("screen_name"));
        JSONObject verify = data.getJSONObject("social_verify_info");
        assertEquals(server.accessTokens.get(verify.getString("oauth_token")), verify.getString("oauth_token_secret"));
        assertNull(overlay(activity));
    }

    @Test
    public void failuresReportAuthFailed() throws Exception {
        // The request token refused: a wrong consumer secret breaks the signature.
        helper.initWithConfig(config(server, "wrong"));
        helper.auth(new HashMap<>());
        idleUntil(() -> results.size() == 1);
        assertEquals(1001, results.get(0).getInt("code"));
        assertTrue(results.get(0).getString("message").startsWith("Twitter: "));
        assertNull(overlay(activity));

        // A callback with a token and no verifier.
        helper.initWithConfig(config(server, "secret"));
        redirect(startSignIn(), CALLBACK_URL + "?oauth_token=abc");
        idleUntil(() -> results.size() == 2);
        assertEquals(1001, results.get(1).getInt("code"));
        assertEquals("Twitter: auth failed", results.get(1).getString("message"));
        assertNull(overlay(activity));

        // The access token refused: a verifier that the server did not issue.
        redirect(startSignIn(), CALLBACK_URL + "?oauth_token=abc&oauth_verifier=forged");
        idleUntil(() -> results.size() == 3);
        assertEquals(1001, results.get(2).getInt("code"));
        assertTrue(results.get(2).getString("message").contains("401"));
        assertNull(overlay(activity));
    }

    @Test
    public void closeButtonBackKeyAndDenialCancel() throws Exception {
        List<Runnable> cancels = List.of(
                () -> findCloseButton(overlay(activity)).performClick(),
                () -> {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                },
                () -> redirect(webView(overlay(activity)), CALLBACK_URL + "?denied=abc"));
        for (Runnable cancel : cancels) {
            results.clear();
            startSignIn();
            cancel.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, results.size());
            assertEquals(1002, results.get(0).getInt("code"));
            assertEquals("Twitter: user cancel", results.get(0).getString("message"));
            assertNull(overlay(activity));
        }
    }

    private static ImageView findCloseButton(TwitterView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) {
                return (ImageView) view.getChildAt(i);
            }
        }
        throw new AssertionError("no close button");
    }
}
