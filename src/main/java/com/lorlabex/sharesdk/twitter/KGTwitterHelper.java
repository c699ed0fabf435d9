/*
 * Runs Twitter login and Twitter sharing for the SDK. Login is a three-legged OAuth 1.0 flow.
 * auth() calls requestToken, which sends an HMAC-SHA1-signed request for a temporary token. On a
 * confirmed reply it stores the token and secret in fields, and requestAuthorize builds a signed
 * authorize URL that is opened in a TwitterView page; that view later reads the same fields to get
 * the access token. Failures in these steps reach the SDK-wide callback with code 1001. Sharing
 * instead hands an ACTION_SEND intent to the Twitter app and reports 0 or -1 to the given
 * ShareCallback. initWithConfig must run before auth so the consumer key, secret and callback URL
 * are set.
 */
package com.lorlabex.sharesdk.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.lorlabex.sharesdk.BaseSocial;
import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.sharesdk.OnShareSDKCallback;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class KGTwitterHelper extends BaseSocial {
    /**
     * Set only by initWithConfig. TwitterView compares each navigation against callback_url to
     * find the redirect that ends the login page.
     */
    String oauth_consumer_key;
    String oauth_consumer_secret;
    String callback_url;

    /**
     * Fixed OAuth parameters that are both signed and sent with every request. They are
     * package-visible so TwitterView can sign the access-token request with the same values.
     */
    final String oauth_signature_method = "HMAC-SHA1";
    final String oauth_version = "1.0";

    /**
     * Default endpoints. initWithConfig replaces each one only when the config holds that key.
     */
    private String oauth_request_token_url = "https://api.twitter.com/oauth/request_token";
    private String authorize_url = "https://api.twitter.com/oauth/authorize";

    String access_token_url = "https://api.twitter.com/oauth/access_token";

    /**
     * Temporary token and secret from the request-token step. They are written in requestToken's
     * response handler and read by requestAuthorize and by TwitterView, so they must be set before
     * the authorize page is shown.
     */
    String oauth_token;
    String oauth_token_secret;

    private static void invokeCallback(OnShareSDKCallback callback,JSONObject jsonObject) {
        callback.onShareSDKCallback(jsonObject);
    }

    /**
     * Builds a view, so it must run on the UI thread; requestAuthorize posts it there through
     * runOnUiThread.
     */
    private void showTwitterView(final String url){
        KGTools.showKGView(new TwitterView(KGTools.getActivity(),url,this));
    }

    /**
     * Reports a login failure as code 1001 with the message prefixed by "Twitter: ", and delivers
     * it on the UI thread through ThreadUtil. Nothing is sent when no SDK callback is registered.
     */
    private void authFailedCallback(String message) {
        OnShareSDKCallback shareSDKCallback = KGShareSDK.getInstance().getCallback();
        if (shareSDKCallback != null) {
            //鉴权失败
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "code", 1001);
            JsonUtil.put(jsonObject, "message", "Twitter: " + message);
            ThreadUtil.runOnUI(() -> invokeCallback(shareSDKCallback,jsonObject));
        }
    }

    /**
     * Returns the rest of the first entry that starts with prefix, or null when none does. The
     * value is empty when an entry is only the prefix.
     */
    private String findParamValue(String[] params, String prefix) {
        // The '=' in each prefix keeps similar names apart. For params {"oauth_token_secret=s",
        // "oauth_token=t"}, the prefix "oauth_token=" skips the first entry, because '_' is not
        // '=', and returns "t". Any exception is logged and the method returns null.
        try {
            for (String str : params) {
                if (str.startsWith(prefix)) {
                    return str.substring(prefix.length());
                }
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[KGTwitterHelper|findParamValue]==> prefix: " + prefix, e);
        }
        return null;
    }

    /**
     * Third leg of the sign-in: signs the authorize URL with both the consumer secret and the
     * temporary token secret. The nonce is the MD5 of a random UUID plus the current milliseconds,
     * and the timestamp is in whole seconds.
     */
    private void requestAuthorize() {
        final String random = UUID.randomUUID().toString();
        final String nonce = KGTools.md5(random + System.currentTimeMillis());
        final String timestamp = Long.toString(System.currentTimeMillis() / 1000);

        // The names appear in alphabetical order, as the OAuth base string needs sorted
        // parameters. Inserting a parameter out of order changes the signature.
        StringBuilder signParams = new StringBuilder(256);
        signParams.append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(oauth_consumer_key)).append('&');
        signParams.append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(nonce)).append('&');
        signParams.append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(oauth_signature_method)).append('&');
        signParams.append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(timestamp)).append('&');
        signParams.append(KGHttp.encode("oauth_token")).append('=').append(KGHttp.encode(oauth_token)).append('&');
        signParams.append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(oauth_version));

        // The base string is METHOD&URL&PARAMS, with each part percent-encoded. The
        // already-encoded pairs are therefore encoded a second time here.
        StringBuilder signString = new StringBuilder(300);
        signString.append(KGHttp.encode("GET")).append('&');
        signString.append(KGHttp.encode(authorize_url)).append('&');
        signString.append(KGHttp.encode(signParams.toString()));

        // The signing key is "consumerSecret&tokenSecret", with neither part encoded here.
        StringBuilder keySb = new StringBuilder(128);
        keySb.append(oauth_consumer_secret).append('&').append(oauth_token_secret);

        final String signature = hmacSHA1(signString.toString(), keySb.toString());

        // Query values go in raw. Only the signature is encoded, because Base64 output can hold
        // '+', '/' and '='.
        StringBuilder dataSb = new StringBuilder(360);
        dataSb.append(authorize_url).append('?');
        dataSb.append("oauth_consumer_key").append('=').append(oauth_consumer_key).append('&');
        dataSb.append("oauth_nonce").append('=').append(nonce).append('&');
        dataSb.append("oauth_signature_method").append('=').append(oauth_signature_method).append('&');
        dataSb.append("oauth_timestamp").append('=').append(timestamp).append('&');
        dataSb.append("oauth_token").append('=').append(oauth_token).append('&');
        dataSb.append("oauth_version").append('=').append(oauth_version).append('&');
        dataSb.append("oauth_signature").append('=').append(KGHttp.encode(signature));

        // Called from the HTTP response callback, so the view is created on the UI thread.
        KGTools.getActivity().runOnUiThread(() -> showTwitterView(dataSb.toString()));
    }

    /**
     * First leg of the sign-in. It uses the same signing scheme without a token, so the key is the
     * consumer secret followed by '&' and an empty token secret.
     */
    private void requestToken() {
        final String random = UUID.randomUUID().toString();
        final String nonce = KGTools.md5(random + System.currentTimeMillis());
        final String timestamp = Long.toString(System.currentTimeMillis() / 1000);

        StringBuilder builder = new StringBuilder(256);
        builder.append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(oauth_consumer_key)).append('&');
        builder.append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(nonce)).append('&');
        builder.append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(oauth_signature_method)).append('&');
        builder.append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(timestamp)).append('&');
        builder.append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(oauth_version));

        StringBuilder sb = new StringBuilder(256);
        sb.append(KGHttp.encode("GET")).append('&');
        sb.append(KGHttp.encode(oauth_request_token_url)).append('&');
        sb.append(KGHttp.encode(builder.toString()));

        final String signature = hmacSHA1(sb.toString(), oauth_consumer_secret + "&");

        // Sends the same six parameters that went into the signature.
        KGRequestBody body = new KGRequestBody().add("oauth_consumer_key", oauth_consumer_key)
                .add("oauth_nonce", nonce)
                .add("oauth_signature", KGHttp.encode(signature))
                .add("oauth_signature_method", oauth_signature_method)
                .add("oauth_timestamp", timestamp)
                .add("oauth_version", oauth_version);

        new KGRequest().url(oauth_request_token_url)
                .get()
                .body(body)
                .callback(new Callback() {
                    // Transport failure: logs the response and reports 1001 with the response
                    // message.
                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-shareSdk]", "[KGTwitterHelper|onError]==> request token failed: " + response);
                        authFailedCallback(response.message());
                    }

                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-shareSdk]", "[KGTwitterHelper|onResponse]==> ", response);

                        //如果成功自动跳转授权，不做回调
                        final String responseBody = response.string();
                        // Success needs all three keys present, oauth_callback_confirmed equal to
                        // "true", and a non-empty token and secret. For example,
                        // "oauth_token=t&oauth_token_secret=s&oauth_callback_confirmed=true"
                        // stores t and s and opens the authorize page without calling the SDK
                        // callback. Any other body falls through to a 1001 failure that includes
                        // the raw body.
                        if (responseBody.contains("oauth_callback_confirmed=")
                                && responseBody.contains("oauth_token=")
                                && responseBody.contains("oauth_token_secret=")) {
                            final String[] params = responseBody.split("&");
                            String oauth_callback_confirmed = findParamValue(params, "oauth_callback_confirmed=");
                            if ("true".equals(oauth_callback_confirmed)) {
                                // Overwrites the fields, so a repeated auth replaces the earlier
                                // temporary token.
                                oauth_token = findParamValue(params, "oauth_token=");
                                oauth_token_secret = findParamValue(params, "oauth_token_secret=");

                                if (!TextUtils.isEmpty(oauth_token) && !TextUtils.isEmpty(oauth_token_secret)) {
                                    requestAuthorize();
                                    return;
                                }
                            }
                        }
                        authFailedCallback("auth failed" + responseBody);
                    }
                })
                .backOnThread()
                .start();
    }

    /**
     * The socialInfo argument is not used; this only starts the request-token step.
     */
    @Override
    public void auth(Map<String,String> socialInfo) {
        requestToken();
    }

    @Override
    public String getSocialType() {
        return "twitter";
    }

    /**
     * Returns the Base64 HMAC-SHA1 of value under key, without line breaks. Both strings are
     * turned into bytes with the platform default charset. On any exception it logs and returns
     * value itself.
     */
    String hmacSHA1(String value, String key) {
        String resultValue = value;
        try {
            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());
            // base64-encode the hmac
            resultValue = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (Exception e) {
            KGLog.w("[sdk-log-shareSdk]", "[KGTwitterHelper|hmacSHA1]==> get hmacSHA1 failed", e);
        }
        return resultValue;
    }

    @Override
    public void initWithConfig(JSONObject configs) {
        // optString without a default gives an empty string for a missing key. The three endpoints
        // keep their current values when their keys are absent.
        oauth_consumer_key = configs.optString("oauth_consumer_key");
        oauth_consumer_secret = configs.optString("oauth_consumer_secret");
        callback_url = configs.optString("callback_url");
        oauth_request_token_url = configs.optString("oauth_request_token_url", oauth_request_token_url);
        authorize_url = configs.optString("authorize_url", authorize_url);
        access_token_url = configs.optString("access_token_url", access_token_url);
    }

    /**
     * Detects MIUI by whether a MIUI-only class can be loaded. Any failure to load it means false.
     */
    boolean isMIUI(){
        try {
            Class.forName("miui.os.MiuiInit");
            return true;
        } catch (Exception e) {
            KGLog.i("[sdk-log-shareSdk]", "[KGSystemShareHelper|isMIUI]==> not miui");
        }
        return false;
    }

    @Override
    public void share(Map<String, Object> params, final ShareCallback callback) {
        final Activity activity = KGTools.getActivity();

        Intent intent = new Intent(Intent.ACTION_SEND);

        String shareImage = params.get("share_image") == null ? null : String.valueOf(params.get("share_image"));
        String priority = "image";//如果priority不为image，直接走文字分享

        if (priority.equals(params.get("share_priority")) && !TextUtils.isEmpty(shareImage)) {
            // On API 24 and above, the flags give the Twitter app read and write access to the
            // file's content URI.
            Uri uri = FileUtil.getUriForFile(activity, new File(shareImage));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            String shareContent = params.get("share_content") == null ? null : String.valueOf(params.get("share_content"));
            String shareUrl = params.get("share_url") == null ? null : String.valueOf(params.get("share_url"));
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(shareContent)) {
                sb.append(shareContent).append(' ');
            }
            if (!TextUtils.isEmpty(shareUrl)) {
                sb.append(shareUrl);
            }
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            String subject = params.get("share_title") == null ? null : String.valueOf(params.get("share_title"));
            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
        }

        intent.setType("*/*");
        intent.setPackage("com.twitter.android");

        try {
            // The 0 result is sent before startActivity runs. If the launch then throws, -1 is
            // sent as well.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                callback.onResult(getSocialType(), 0);
                // On MIUI the intent starts directly; elsewhere it goes through a chooser titled
                // "share to".
                activity.startActivity(isMIUI() ? intent : Intent.createChooser(intent, "share to"));
            } else {
                callback.onResult(getSocialType(), -1);
                Toast.makeText(activity, "twitter not installed", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log-shareSdk]", "[KGSystemShareHelper|share]==> start activity failed", e);
            callback.onResult(getSocialType(), -1);
        }
    }
}
