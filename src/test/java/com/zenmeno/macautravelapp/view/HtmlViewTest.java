/*
 * Checks the html_android platform view, which renders an HTML fragment for Dart. Each test first
 * sends synchronize_language, which sets the copy toast text to "copied". It then opens the view
 * with the tag sight_1. The tests feed page-finished and link events through the console and
 * inspect the message to Dart, the clipboard, the toast and any started activity.
 */
package com.zenmeno.macautravelapp.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.zenmeno.macautravelapp.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import io.flutter.console.DartConsole;
import io.flutter.view.FlutterView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class HtmlViewTest {
    /**
     * A link of this form is copied to the clipboard instead of being opened.
     */
    private static final String WECHAT = "https://mp.weixin.qq.com/s?__biz=1#wechat_redirect";

    private DartConsole open() throws Exception {
        DartConsole host = new DartConsole().start(null);
        // Sets the text of the copy toast, which the link test later expects to read "copied".
        host.command("call com.zenmeno.macaotravel/method_channel synchronize_language \"{\\\"copyToBoard\\\":\\\"copied\\\"}\"");
        host.command("view com.zenmeno.macaotravel/html_android {\"html\":\"<p>Senado Square</p>\",\"htmlTag\":\"sight_1\",\"htmlLang\":0}");
        return host;
    }

    @Test
    public void finishedPageSendsItsHeightWithTheTag() throws Exception {
        DartConsole host = open();
        host.command("page 0 842");
        DartConsole.idle();
        // The height report is the latest message to Dart; it carries the tag given at creation
        // and the page height 842 unchanged.
        FlutterView.Message m = host.flutterView.toDart.get(host.flutterView.toDart.size() - 1);
        assertEquals("com.zenmeno.macaotravel/html_channel html_get_height {\"htmlTag\":\"sight_1\",\"height\":842}",
                m.channel + " " + m.method + " " + m.value);
    }

    @Test
    public void wechatLinkIsCopiedOtherLinksOpenInTheBrowser() throws Exception {
        DartConsole host = open();
        host.command("link 0 " + WECHAT);
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(WECHAT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copied", ShadowToast.getTextOfLatestToast());
        // No activity starts for the copied link, so the next getNextStartedActivity call sees
        // only the browser intent.
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        host.command("link 0 https://www.macaotourism.gov.mo/");
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        // Any other link opens as an ACTION_VIEW intent with the URL as its data.
        assertEquals(Intent.ACTION_VIEW + " https://www.macaotourism.gov.mo/", browser.getAction() + " " + browser.getDataString());
    }
}
