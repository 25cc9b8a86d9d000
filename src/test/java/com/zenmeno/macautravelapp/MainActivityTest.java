package com.zenmeno.macautravelapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.flutter.console.DartConsole;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    private static final String M = "com.zenmeno.macaotravel/method_channel";

    @Test
    public void debug() throws Exception {
        DartConsole host = new DartConsole().start(null);
        host.command("install com.whatsapp");
        host.command("install com.tencent.mm");
        try { host.flutterView.callFromDart(M, "start_share", "{\"imageFilePaths\":[\"/tmp/mj/cat.png\",\"/tmp/mj/dog.png\"],\"shareApp\":\"WhatsApp\"}"); } catch (Exception e) { e.printStackTrace(); }
        try { host.flutterView.callFromDart(M, "start_share", "{\"imageFilePaths\":[\"/tmp/mj/cat.png\"],\"shareApp\":\"WeChat\"}"); } catch (Exception e) { e.printStackTrace(); }
        android.content.Intent i; while ((i = org.robolectric.Shadows.shadowOf(host.activity).getNextStartedActivity()) != null) System.out.println("STARTED " + i + " " + i.getExtras() + " " + i.getData());
        System.out.println("BCAST " + org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        try { host.flutterView.callFromDart(M, "notify_ios_galley_update", "/tmp/mj/cat.png"); } catch (Exception e) { e.printStackTrace(); }
        System.out.println("BCAST " + org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        System.out.println("INSERTS " + org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size()); System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (java.io.File f : new java.io.File(host.activity.getExternalCacheDir(), "share_tmp").listFiles()) System.out.println(f + " " + f.length());
    }
}
