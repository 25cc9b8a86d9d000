/*
 * Shares images, sticker packs and a web page to WeChat, WhatsApp or Facebook from an Activity.
 * Callers create a ShareUtil and call init with the Activity, which sets up the WeChat API object
 * and a broadcast receiver. They then call a shareToOther overload, which picks a send path by
 * target name, and finally call close to unregister the receiver. WeChat shares go through IWXAPI
 * with requests built by WxHelper, and WhatsApp images go through an ACTION_SEND intent. WhatsApp
 * stickers are first written as files to a cache folder, then WhatsAppUtil is asked to add the
 * pack; a missing target app is reported with a toast.
 */
package com.zenmeno.macautravelapp.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.FileUtils;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.R;
import com.zenmeno.macautravelapp.whatsapp.WhatsAppUtil;
import com.zenmeno.macautravelapp.wxapi.WxHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ShareUtil {
    public static final String TARGET_FACEBOOK = "Facebook";
    public static final String TARGET_WHATSAPP = "WhatsApp";
    public static final String TARGET_WECHAT = "WeChat";
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";


    private final String TAG = "ShareUtil";
    private final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private Activity mContext;

    private IWXAPI iwxapi;
    /**
     * Registers the app id with WeChat again whenever WeChat broadcasts its refresh action, so it
     * relies on init having set iwxapi.
     */
    private final BroadcastReceiver wxBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            iwxapi.registerApp(WX_APP_ID);
        }
    };

    public ShareUtil() {

    }

    /**
     * Must run before any share method, since they all read mContext and the WeChat paths read
     * iwxapi; returns this so it can be chained after the constructor.
     */
    public ShareUtil init(Activity context) {
        mContext = context;
        wechatInit();
        facebookInit();
        return this;
    }

    private void wechatInit() {
        iwxapi = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, true);
        iwxapi.registerApp(WX_APP_ID);
        // The receiver stays registered on this Activity until close is called.
        mContext.registerReceiver(wxBroadcastReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private void facebookInit() {
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * 支持 WeChat / whatsapp / Facebook (圖片)
     * @param imgUriStr
     * @param targetName
     */
    public void shareToOther(String imgUriStr, String targetName) {
        // A target name matching none of the three constants does nothing, and a null name throws
        // from the string switch.
        switch (targetName) {
            case TARGET_WECHAT:
                sendToWeChat(imgUriStr);
                break;
            case TARGET_WHATSAPP:
                sendToWhatsApp(imgUriStr);
                break;
            case TARGET_FACEBOOK:
                sendToFaceBook(imgUriStr);
                break;
        }
    }

    /**
     * 支持 whatsapp (貼圖) 及 WeChat (網頁)
     * @param stickerPaths
     * @param targetName
     */
    public void shareToOther(List<String> stickerPaths, String targetName) {
        switch (targetName) {
            case TARGET_WECHAT:
                // The sticker paths are not used for WeChat; a fixed page address is shared
                // instead.
                sendWebToWeChat("https://share.example/s/placeholder#wechat_redirect");
                break;
            case TARGET_WHATSAPP:
                sendToWhatsApp(stickerPaths);
                break;
        }
    }

    // shares an image uri directly with WhatsApp, requires whatsapp installation
    private void sendToWhatsApp(String link) {
        if (!isInstalled(WHATSAPP_PACKAGE_NAME)) {
            toast(mContext.getString(R.string.share_hint_not_install_whatsapp));
            return;
        }
        // A null or empty uri only shows a toast and starts no intent.
        if(link!=null && !link.isEmpty()){
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            detectFileUriExposure();
            // The string is parsed as a uri as given, so it must already carry its scheme.
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(link));
            sendIntent.setType("image/jpeg");
            sendIntent.setPackage(WHATSAPP_PACKAGE_NAME);
            mContext.startActivity(sendIntent);

        }else{
            toast("this is null");
        }
    }

    private void sendToFaceBook(String imgPath) {
        if (!isInstalled(FACEBOOK_PACKAGE_NAME)) {
            toast(mContext.getString(R.string.share_hint_not_install_facebook));
            return;
        }
        // If the path cannot be decoded, decodeFile returns null and that null is passed on.
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        sendToFaceBook(bitmap);
    }

    private void sendToFaceBook(Bitmap bitmap) {
    }

    private void sendToWeChat(String path) {
        if (!iwxapi.isWXAppInstalled()) {
            Toast.makeText(mContext, R.string.share_hint_not_install_wechat, Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkVersionValid()) {
            checkAndroidNotBelowN();
        }
        // WxHelper builds the image request from the path, and the request is sent even when the
        // version check above fails.
        iwxapi.sendReq(WxHelper.getImgMessageReq(path));
    }

    private void sendWebToWeChat(String url) {
        if (!iwxapi.isWXAppInstalled()) {
            Toast.makeText(mContext, R.string.share_hint_not_install_wechat, Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkVersionValid()) {
            checkAndroidNotBelowN();
        }
        iwxapi.sendReq(WxHelper.getWebMessageReq(url));
    }

    /**
     * Holds the folder of the last sticker export; it is public and static so other code can read
     * it after the WhatsApp sticker share.
     */
    public static String shareTmp;
    private void sendToWhatsApp(List<String> paths) {
        if (!isInstalled(WHATSAPP_PACKAGE_NAME)) {
            toast(App.getInstance().getAppLanguageEntity().getWhatsAppUninstall());
            return;
        }
        shareTmp = mContext.getExternalCacheDir().getAbsolutePath() + "/share_tmp/";
        File file = new File(shareTmp);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The folder is emptied before each export, so only the current pack's files remain.
        FileUtils.deleteAllInDir(file);

        for (String tmpPath : paths) {
            // For example, "/a/b/cup.png" gives "cup", and the file becomes "cup.webp"; a name
            // with no dot makes lastIndexOf return -1 and substring throw.
            String[] splitdata = tmpPath.split("/");
            String lastOne = splitdata[splitdata.length - 1];
            String filename = lastOne.substring(0, lastOne.lastIndexOf("."));
            File tmp = new File(file, filename + ".webp");
            // Because the folder was just emptied, this only skips a later path whose base name
            // repeats an earlier one, so the first such path wins.
            if (!tmp.exists()) {
                try (FileOutputStream tmpOut = new FileOutputStream(tmp)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(tmpPath);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // This first encode goes only into memory, to measure size; for example,
                    // 150,000 bytes gives 146 KB by integer division, which is over 100, so the
                    // file is written at quality 99, and otherwise it is written at 100.
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, bos);
                    int quality = 100;
                    int maxSize = 100;//KB
                    if (bos.toByteArray().length / 1024 > maxSize) {
                        quality = 99;
                    }
                    Log.d(filename + ".webp-compress:", String.valueOf(quality));
                    bitmap.compress(Bitmap.CompressFormat.WEBP, quality, tmpOut);
                    tmpOut.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The tray icon is copied from assets into the same folder on each call, overwriting any
        // earlier copy.
        File tray = new File(file, "tray_Cuppy.png");

        try (InputStream trayInputStream = mContext.getAssets().open("tray_Cuppy.png");
             BufferedInputStream trayBufferedInputStream = new BufferedInputStream(trayInputStream);
             FileOutputStream trayOutputStream = new FileOutputStream(tray)) {
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((length = trayBufferedInputStream.read(buffer)) != -1) {
                trayOutputStream.write(buffer, 0, length);
            }
            trayOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even if some files above failed to write, since IOExceptions are only printed.
        WhatsAppUtil.addStickerPackToWhatsApp(mContext, "MakMakID", "麥麥的日常");
    }

    private void toast(String message) {
        // Posts to the UI thread, so it can be called from any thread.
        mContext.runOnUiThread(() -> Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Must follow init, because the receiver is registered only there.
     */
    public void close() {
        mContext.unregisterReceiver(wxBroadcastReceiver);
    }

    /**
     * On newer android versions a file uri can not be sent with an implicit intent out of the app and a file
     * provider is necessary. Resets the VM policy to avoid the crash.
     */
    private void detectFileUriExposure() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }


    /**
     * 判断微信版本是否兼容
     *
     * @return 是否兼容
     */
    private boolean checkVersionValid() {
        // Compares the API level WeChat reports with a fixed minimum.
        return iwxapi.getWXAppSupportAPI() >= 654314752;
    }

    /**
     * 判断是否android版本在N之上
     *
     * @return 是否高于N
     */
    private boolean checkAndroidNotBelowN() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the package exists and is enabled, so a disabled install counts as
     * not installed.
     */
    private boolean isInstalled(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            return ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
