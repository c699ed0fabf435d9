/*
 * Shows the Twitter approval web page in a full-screen overlay with a loading spinner and a close
 * button. Every navigation is checked against the helper's callback_url. A redirect carrying
 * oauth_token and oauth_verifier starts the final signed access-token request. Its form-encoded
 * reply is parsed into user id, screen name and access token and secret, then sent to the SDK
 * callback with code 0. A denial, the close button or back press sends 1002; missing redirect
 * values or a request error send 1001. Credentials and the temporary token come from the shared
 * KGTwitterHelper. The web view is resized as the keyboard shows and hides, and is destroyed on
 * detach along with the keyboard listener.
 */
package com.lorlabex.sharesdk.twitter;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.sharesdk.OnShareSDKCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KeyBoardListener;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class TwitterView extends KGViewGroup implements KeyBoardListener.OnKeyBoardChangeListener{
    private Activity activity;
    /**
     * Replaced by the result of destroyWebView in onDetached, which is why the keyboard handlers
     * check it for null.
     */
    private KGWebView webView;
    /**
     * Supplies credentials, endpoints, the temporary token and its secret. The request-token step
     * must have finished before this view is built.
     */
    private KGTwitterHelper twitterHelper;

    private final KeyBoardListener keyBoardListener;

    public TwitterView(Activity activity, String url,KGTwitterHelper twitterHelper) {
        super(activity);
        this.activity = activity;
        this.twitterHelper = twitterHelper;

        this.setBackgroundColor(UIUtil.getColor(activity, "kg_tools__transparent_180"));

        webView = new KGWebView(activity);
        RelativeLayout.LayoutParams wvLpn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.addView(webView, wvLpn);

        // Hidden at progress 99 or above, or when the page finishes, whichever comes first.
        final KGLoading2 loadingView = new KGLoading2(activity);
        RelativeLayout.LayoutParams loadViewLpn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadViewLpn.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(loadingView, loadViewLpn);

        ImageView closeView = new ImageView(activity);

        closeView.setBackground(null);
        closeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The close button is a 30dp square with 5dp padding and margins, placed at the top right.
        int size = UIUtil.dp2px(activity, 30f);
        int padding = UIUtil.dp2px(activity, 5f);
        closeView.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams closeViewLpn = new RelativeLayout.LayoutParams(size, size);
        closeViewLpn.setMargins(padding, padding, padding, padding);
        closeViewLpn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(closeView, closeViewLpn);
        closeView.setImageResource(R.drawable.kg_sharesdk_twitter__close_pop);
        closeView.setOnClickListener(v -> onCloseClicked(v));


        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                if (newProgress >= 99) {
                    if (loadingView.getVisibility() == View.VISIBLE) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                KGLog.i("[sdk-log-shareSdk]", "[KGTwitterView|onPageFinished]==> url: ", url);

                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }

                // Turns automatic image loading back on if it is off when a page finishes.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w("[sdk-log-shareSdk]", "[KGTwitterView|onRenderProcessGone]");
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.i("[sdk-log-shareSdk]", "[KGTwitterView|shouldOverrideUrlLoading]==> url: ", url);

                //以下只处理callback_url开头的地址
                if (handleUrlRedirect(view, url)) return true;

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.loadUrl(url);

        keyBoardListener = new KeyBoardListener(activity);
        keyBoardListener.registerKeyBoardChangeListener(this);
    }

    /**
     * Closes the overlay first, then reports 1002 "user cancel" if an SDK callback is registered.
     */
    private void onCloseClicked(View view) {
        closeCurrentWindow();
        OnShareSDKCallback shareSDKCallback = KGShareSDK.getInstance().getCallback();
        if (shareSDKCallback != null) {
            //取消授权鉴权，回调取消
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "code", 1002);
            JsonUtil.put(jsonObject, "message", "Twitter: user cancel");
            shareSDKCallback.onShareSDKCallback(jsonObject);
        }
    }
    /**
     * Returns true for URLs that start with callback_url, with one exception: when the token or
     * verifier is missing it closes, reports 1001 and returns false. A callback URL that carries
     * neither "?oauth_token" nor "?denied" is consumed without any callback.
     */
    private boolean handleUrlRedirect(WebView view, String url) {
        if (url.startsWith(twitterHelper.callback_url)) {

            // Checking for "?oauth_token" only matches when oauth_token is the first query
            // parameter.
            if (url.contains("?oauth_token")) {
                // callback_url?oauth_token=...&oauth_verifier=...

                Uri uri = Uri.parse(url);
                final String oauth_token = uri.getQueryParameter("oauth_token");
                final String oauth_verifier = uri.getQueryParameter("oauth_verifier");

                if (!TextUtils.isEmpty(oauth_token) && !TextUtils.isEmpty(oauth_verifier)) {
                    // Replaces the web view and close button with a mask and spinner for the
                    // exchange, so the user can no longer close the overlay at this stage.
                    this.removeAllViews();

                    KGMaskView maskView = new KGMaskView(activity);
                    this.addView(maskView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                    KGLoading2 loadingView = new KGLoading2(activity);
                    RelativeLayout.LayoutParams loadViewLpn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    loadViewLpn.addRule(RelativeLayout.CENTER_IN_PARENT);
                    this.addView(loadingView, loadViewLpn);

                    // Sorted signing order here: consumer_key, nonce, signature_method, timestamp,
                    // token, verifier, version.
                    final String random = UUID.randomUUID().toString();
                    final String nonce = KGTools.md5(random + System.currentTimeMillis());
                    final String timestamp = Long.toString(System.currentTimeMillis() / 1000);

                    StringBuilder builder = new StringBuilder(300);
                    builder.append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(twitterHelper.oauth_consumer_key)).append('&');
                    builder.append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(nonce)).append('&');
                    builder.append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(twitterHelper.oauth_signature_method)).append('&');
                    builder.append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(timestamp)).append('&');
                    // Signs with the token stored on the helper, not the oauth_token read from the
                    // redirect URL.
                    builder.append(KGHttp.encode("oauth_token")).append('=').append(KGHttp.encode(twitterHelper.oauth_token)).append('&');
                    builder.append(KGHttp.encode("oauth_verifier")).append('=').append(KGHttp.encode(oauth_verifier)).append('&');
                    builder.append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(twitterHelper.oauth_version));

                    StringBuilder sb = new StringBuilder(400);
                    sb.append(KGHttp.encode("GET")).append('&');
                    sb.append(KGHttp.encode(twitterHelper.access_token_url)).append('&');
                    sb.append(KGHttp.encode(builder.toString()));

                    // Signs with the consumer secret and the temporary token secret from the
                    // request-token step.
                    StringBuilder keySb = new StringBuilder(128);
                    keySb.append(twitterHelper.oauth_consumer_secret).append('&').append(twitterHelper.oauth_token_secret);

                    final String signature = twitterHelper.hmacSHA1(sb.toString(), keySb.toString());

                    KGRequestBody body = new KGRequestBody().add("oauth_consumer_key", twitterHelper.oauth_consumer_key)
                            .add("oauth_nonce", nonce)
                            .add("oauth_signature",KGHttp.encode(signature))
                            .add("oauth_signature_method", twitterHelper.oauth_signature_method)
                            .add("oauth_timestamp", timestamp)
                            .add("oauth_token", twitterHelper.oauth_token)
                            .add("oauth_verifier",oauth_verifier)
                            .add("oauth_version", twitterHelper.oauth_version);

                    new KGRequest().url(twitterHelper.access_token_url)
                            .body(body)
                            .get()
                            .callback(new Callback() {
                                @Override
                                public void onError(KGResponse response) {
                                    KGLog.w("[sdk-log-shareSdk]", "[KGTwitterView|onError]==> " + response);
                                    closeCurrentWindow();
                                    OnShareSDKCallback shareSDKCallback = KGShareSDK.getInstance().getCallback();
                                    if (shareSDKCallback != null) {
                                        JSONObject jsonObject = new JSONObject();
                                        JsonUtil.put(jsonObject, "code", 1001);
                                        JsonUtil.put(jsonObject, "message", "Twitter: " + response.message());
                                        shareSDKCallback.onShareSDKCallback(jsonObject);
                                    }
                                }

                                @Override
                                public void onResponse(KGResponse response) {
                                    KGLog.i("[sdk-log-shareSdk]", "[KGTwitterView|onResponse]==> ", response);
                                    // Closes the overlay before the callback check, so it goes
                                    // away even when no SDK callback is registered.
                                    closeCurrentWindow();

                                    OnShareSDKCallback shareSDKCallback = KGShareSDK.getInstance().getCallback();
                                    if (null == shareSDKCallback) {
                                        return;
                                    }

                                    final String responseBody = response.string();

                                    // A manual form parser: '=' ends a name, '&' stores
                                    // name→value, and any other character is added to the buffer.
                                    // The last pair is stored after the loop. For example,
                                    // "oauth_token=a&user_id=7&screen_name=n" gives
                                    // {oauth_token=a, user_id=7, screen_name=n}. Values are not
                                    // URL-decoded, and an empty body stores null→"".
                                    StringBuilder valueBuilder = new StringBuilder(64);
                                    String name = null;
                                    Map<String, String> resultMap = new HashMap<>();

                                    for (int i = 0; i < responseBody.length(); i++) {
                                        char c = responseBody.charAt(i);
                                        if ('=' == c) {
                                            name = valueBuilder.toString();
                                        } else if ('&' == c) {
                                            resultMap.put(name, valueBuilder.toString());
                                        } else {
                                            valueBuilder.append(c);
                                            // Skips the buffer reset, so only the two separators
                                            // clear the buffer.
                                            continue;
                                        }
                                        valueBuilder.setLength(0);
                                    }
                                    resultMap.put(name, valueBuilder.toString());


                                    // Result shape: type "auth", the platform name, social_info
                                    // with user_id and screen_name, and social_verify_info with
                                    // the access token and secret. It is wrapped as code 0,
                                    // message "ok".
                                    JSONObject JSocialData = new JSONObject();
                                    JsonUtil.put(JSocialData, "type", "auth");
                                    JsonUtil.put(JSocialData, "platform", twitterHelper.getSocialType());

                                    JSONObject social_info = new JSONObject();
                                    JsonUtil.put(social_info, "user_id", resultMap.get("user_id"));
                                    JsonUtil.put(social_info, "screen_name", resultMap.get("screen_name"));
                                    JsonUtil.put(JSocialData, "social_info", social_info);

                                    JSONObject verify_info = new JSONObject();

                                    JsonUtil.put(verify_info, "oauth_token", resultMap.get("oauth_token"));
                                    JsonUtil.put(verify_info, "oauth_token_secret", resultMap.get("oauth_token_secret"));
                                    JsonUtil.put(JSocialData, "social_verify_info", verify_info);


                                    JSONObject jsonObject = new JSONObject();
                                    JsonUtil.put(jsonObject, "code", 0);
                                    JsonUtil.put(jsonObject, "message", "ok");
                                    JsonUtil.put(jsonObject, "data", JSocialData);
                                    shareSDKCallback.onShareSDKCallback(jsonObject);
                                }
                            }).start();
                } else {
                    // The redirect lacked a token or verifier. The overlay closes, 1001 is
                    // reported, and false lets the WebView load the callback URL itself.
                    closeCurrentWindow();
                    OnShareSDKCallback shareSDKCallback = KGShareSDK.getInstance().getCallback();
                    if (shareSDKCallback != null) {
                        //鉴权失败
                        JSONObject jsonObject = new JSONObject();
                        JsonUtil.put(jsonObject, "code", 1001);
                        JsonUtil.put(jsonObject, "message", "Twitter: auth failed");
                        shareSDKCallback.onShareSDKCallback(jsonObject);
                    }
                    return false;
                }
            } else if (url.contains("?denied")) {
                //授权被拒绝，回调取消
                closeCurrentWindow();
                OnShareSDKCallback shareSDKCallback = KGShareSDK.getInstance().getCallback();
                if (shareSDKCallback != null) {
                    //取消授权鉴权，回调取消
                    JSONObject jsonObject = new JSONObject();
                    JsonUtil.put(jsonObject, "code", 1002);
                    JsonUtil.put(jsonObject, "message", "Twitter: user cancel");
                    shareSDKCallback.onShareSDKCallback(jsonObject);
                }
            }
            // Any callback URL reaching this point is consumed and never loaded.
            return true;
        }
        return false;
    }
    @Override
    public void keyBoardHide(int height) {
        if(webView != null){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.bottomMargin = 0;
            webView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void keyBoardShow(int height) {
        if(webView != null){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.bottomMargin = height;
            webView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        // After the base handling, reports 1002 "user cancel" when an SDK callback is registered.
        super.onBackPressed();
        //取消授权鉴权，回调取消
        OnShareSDKCallback shareSDKCallback = KGShareSDK.getInstance().getCallback();
        if (shareSDKCallback != null) {
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "code", 1002);
            JsonUtil.put(jsonObject, "message", "Twitter: user cancel");
            shareSDKCallback.onShareSDKCallback(jsonObject);
        }
    }

    @Override
    protected void onDetached() {
        // Releases the web view and stops keyboard events. The listener was registered in the
        // constructor, so each view unregisters exactly once here.
        webView = KGTools.destroyWebView(this, webView);
        keyBoardListener.unRegisterKeyBoardChangeListener();
    }
}
