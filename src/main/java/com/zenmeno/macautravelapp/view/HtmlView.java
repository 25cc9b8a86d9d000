/*
 * Shows an HTML string sent from Flutter in a transparent WebView and reports the page's height
 * back to Flutter. The constructor reads the creation map, opens the channel and loads the HTML.
 * When the page finishes, the WebViewClient runs JavaScript that calls the Utils bridge with
 * document.body.scrollHeight. The bridge stores that height in the shared entity next to the tag
 * and sends both as JSON under "html_get_height". Tapped links are handled outside the view, and
 * dispose detaches the channel before destroying the WebView.
 */
package com.zenmeno.macautravelapp.view;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.model.HtmlEntity;
import com.zenmeno.macautravelapp.util.LogUtil;
import com.zenmeno.macautravelapp.util.ToastUtil;

import im.delight.android.webview.AdvancedWebView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class HtmlView implements PlatformView, MethodChannel.MethodCallHandler {

    private AdvancedWebView advancedWebView;
    private Context context;
    /**
     * Exposed to page JavaScript under the name "utils". Its methods run on a WebView binding
     * thread, not the main thread.
     */
    Utils utils = new Utils();
    /**
     * Shared between the constructor, which sets the tag, and the bridge, which sets the height.
     * Every report therefore carries both values.
     */
    private HtmlEntity entity = new HtmlEntity();
    private MethodChannel methodChannel;
    private int lang;

    public HtmlView(Context context, BinaryMessenger binaryMessenger, int id, Map<String, Object> map) {
        this.context = context;
        String html = (String) map.get("html");
        String htmlTag = (String) map.get("htmlTag");
        // Unboxing throws a NullPointerException if "htmlLang" is missing from the map.
        lang = (Integer) map.get("htmlLang");
        // The channel name does not include the view id, so every HtmlView opens a channel under
        // the same name.
        methodChannel = new MethodChannel(binaryMessenger, "com.zenmeno.macaotravel/html_channel");
        methodChannel.setMethodCallHandler(this);

        advancedWebView = new AdvancedWebView(context);
        advancedWebView.getSettings().setJavaScriptEnabled(true);
        advancedWebView.getSettings().setBlockNetworkImage(false);
        // setMixedContentMode exists only from API 21, so the guard keeps older devices from
        // calling a missing method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            advancedWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Keeps the WebView transparent so the Flutter content behind it shows through.
        advancedWebView.setBackgroundColor(Color.TRANSPARENT);
        advancedWebView.setWebViewClient(mClient);

        // The name "utils" must match the object called by the JavaScript in onPageFinished.
        advancedWebView.addJavascriptInterface(utils, "utils");
        advancedWebView.setWebViewClient(mClient);
        advancedWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        entity.setHtmlTag(htmlTag);
    }

    private WebViewClient mClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL containing "wechat_redirect" is not opened. It is copied to the clipboard, and
            // a localized toast confirms the copy.
            if (url.contains("wechat_redirect")) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("text", url));
                ToastUtil.show(context, App.getInstance().getAppLanguageEntity().getCopyToBoard());
            } else {
                LogUtil.e("webview : " + url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // The context need not be an Activity, and starting an activity from a
                // non-Activity context requires NEW_TASK.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setData(Uri.parse(url));
                try {
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link's scheme.
                    e.printStackTrace();
                }

            }
            // Returning true stops the WebView from navigating, so the HTML stays on screen for
            // every link.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("zzz", "javascript:utils.onGetWebContentHeight(\"document.body.scrollHeight\",document.body.scrollHeight)");
            // Passes the literal text as the type and the live number as the height. For example,
            // an 850-tall body calls onGetWebContentHeight("document.body.scrollHeight", 850).
            view.loadUrl("javascript:utils.onGetWebContentHeight(\"document.body.scrollHeight\",document.body.scrollHeight)");
        }

    };

    @Override
    public View getView() {
        return advancedWebView;
    }

    @Override
    public void dispose() {
        // Clearing the handler first means no further Flutter calls reach a destroyed WebView.
        methodChannel.setMethodCallHandler(null);
        advancedWebView.destroy();
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        result.notImplemented();
    }

    private class Utils {
        @JavascriptInterface
        public void onGetWebContentHeight(String type, int height) {
            Log.i("zzz", "onGetWebContentHeight type=" + type + " height=" + height);
            entity.setHeight(height);
            // Flutter channel calls must run on the main thread, so the send is posted there from
            // the binding thread.
            advancedWebView.post(() -> methodChannel.invokeMethod("html_get_height", new Gson().toJson(entity)));
        }
    }
}
