// Run console (host): Android's part for the served libraries under Robolectric, shared with the tests.
package io.flutter.console;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    private static IBinder downloadService;

    /** Call after FileDownloader.setup (App) and before the first download. */
    public static void wireFileDownloader(Application app) {
        // Free space on the device's storage (Robolectric reports none by default).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Robolectric does not bind services by itself: bind the library's own download service (one per JVM,
        // like its process) for each app instance.
        if (downloadService == null) {
            downloadService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(new Intent());
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloadService);
    }
}
