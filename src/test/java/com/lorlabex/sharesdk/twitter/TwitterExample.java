package com.lorlabex.sharesdk.twitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.tools.KGTools;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the host app (and the browser) against the stand-in of Twitter's OAuth
 * server. Run it with: mvn -B test -Dtest=TwitterExample
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.init(activity);
        boolean[] signedIn = {false};
        KGShareSDK.getInstance().setCallback(result -> {
            System.out.println("sign-in result: " + result);
            signedIn[0] = true;
        });

        TwitterOAuthStandIn server = new TwitterOAuthStandIn("key", "secret", TwitterAuthTest.CALLBACK_URL, "42", "tester");
        KGTwitterHelper twitter = new KGTwitterHelper();
        twitter.initWithConfig(TwitterAuthTest.config(server, "secret"));
        twitter.auth(new HashMap<>());

        // The browser's part: open the authorize page and hand its redirect to the web view.
        TwitterAuthTest.idleUntil(() -> TwitterAuthTest.overlay(activity) != null);
        WebView webView = TwitterAuthTest.webView(TwitterAuthTest.overlay(activity));
        String location = TwitterAuthTest.browse(shadowOf(webView).getLastLoadedUrl());
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, location);
        TwitterAuthTest.idleUntil(() -> signedIn[0]);
        server.stop();

        TwitterShareTest.installTwitterApp(activity);
        Map<String, Object> params = new HashMap<>();
        params.put("share_content", "Hello from the share SDK");
        params.put("share_url", "https://example.com");
        twitter.share(params, (type, code) -> System.out.println("share result: " + type + " " + code));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("shared to " + send.getPackage() + ": " + send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
