// Stand-in for im.delight.android.webview.AdvancedWebView (not served): HtmlView only calls WebView
// members, so a plain WebView subclass.
package im.delight.android.webview;

import android.content.Context;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {
    public AdvancedWebView(Context context) {
        super(context);
    }
}
