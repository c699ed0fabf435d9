package com.lorlabex.sharesdk.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.lorlabex.tools.KGTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {
    private Activity activity;
    private final KGTwitterHelper helper = new KGTwitterHelper();
    private final List<Integer> codes = new ArrayList<>();
    private final Map<String, Object> params = new HashMap<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.init(activity);
    }

    /** Stands in for the Twitter app: an activity of com.twitter.android that takes ACTION_SEND. */
    static void installTwitterApp(Activity activity) {
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitter, filter);
    }

    private Intent shareAndGetSendIntent() {
        helper.share(params, (type, code) -> codes.add(code));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.twitter.android", send.getPackage());
        assertEquals(List.of(0), codes);
        return send;
    }

    @Test
    public void sharesTextAndLinkToTwitter() {
        installTwitterApp(activity);
        params.put("share_content", "hi");
        params.put("share_url", "u");
        params.put("share_title", "title");

        Intent send = shareAndGetSendIntent();

        assertEquals("hi u", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("title", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sharesImageFileAsGrantedContentUri() throws Exception {
        installTwitterApp(activity);
        File image = new File(activity.getFilesDir(), "photo.png");
        image.createNewFile();
        params.put("share_priority", "image");
        params.put("share_image", image.getPath());

        Intent send = shareAndGetSendIntent();

        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lorlabex.sharesdk.twitter.kgtools.fileprovider", uri.getAuthority());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, send.getFlags() & grants);
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutTwitterAppReportsFailureAndToasts() {
        params.put("share_content", "hi");

        helper.share(params, (type, code) -> codes.add(code));

        assertEquals(List.of(-1), codes);
        assertEquals("twitter not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
