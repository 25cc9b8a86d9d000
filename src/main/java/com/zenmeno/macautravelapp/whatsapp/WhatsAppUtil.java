/*
 * Stores the offered pack's id and name in package-visible static fields, which the sticker
 * provider reads when WhatsApp queries it. It then asks WhatsApp to add the pack under a request
 * code, so the activity's result can be passed back to onWhatsAppResult.
 */
package com.zenmeno.macautravelapp.whatsapp;

import android.app.Activity;
import android.content.Intent;

import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.util.ToastUtil;

/**
 * Offers the sticker pack in share_tmp to WhatsApp, which reads it through StickerContentProvider.
 */
public class WhatsAppUtil {
    public static final int ADD_PACK = 200;
    static String packId;
    static String packName;

    public static void addStickerPackToWhatsApp(Activity activity, String identifier, String name) {
        // These must be set before the intent goes out, because WhatsApp queries the provider for
        // this id once it starts.
        packId = identifier;
        packName = name;
        Intent intent = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.setPackage("com.whatsapp");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        intent.putExtra("sticker_pack_name", name);
        activity.startActivityForResult(intent, ADD_PACK);
    }

    public static void onWhatsAppResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_PACK && resultCode == Activity.RESULT_CANCELED && data != null) {
            String error = data.getStringExtra("validation_error");
            if (error != null) {
                ToastUtil.show(App.getInstance(), error);
            }
        }
    }
}
