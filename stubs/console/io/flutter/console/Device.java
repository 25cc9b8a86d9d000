// Run console (host): Android's part for the served libraries under Robolectric, shared with the tests.
package io.flutter.console;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    private static boolean downloadServiceBound;

    /** Call after FileDownloader.setup (App) and before the first download. */
    public static void wireFileDownloader(Application app) {
        // Free space on the device's storage (Robolectric reports none by default).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        if (downloadServiceBound) {
            return;
        }
        downloadServiceBound = true;
        // Robolectric does not bind services by itself: bind the library's own download service.
        FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(new Intent()));
    }
}
