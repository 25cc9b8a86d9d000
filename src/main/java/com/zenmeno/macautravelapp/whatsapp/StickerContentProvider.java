/*
 * Answers WhatsApp's queries for a single sticker pack. The metadata row uses the pack id and name
 * held statically by WhatsAppUtil, the sticker list is the .webp files in the external cache's
 * share_tmp folder, and files are opened read-only by name. Nothing is served until a pack id is
 * set, and all writes are refused.
 */
package com.zenmeno.macautravelapp.whatsapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * WhatsApp's sticker-provider contract: metadata, sticker list and files of the pack in share_tmp.
 */
public class StickerContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zenmeno.macautravelapp.stickercontentprovider";
    /**
     * The tray icon named in the metadata; openAssetFile serves it from share_tmp like any
     * sticker, so the file must exist there.
     */
    static final String TRAY_IMAGE = "tray_Cuppy.png";
    /**
     * Order matters: query fills rows by position, so index 0 is the pack id and index 3 the tray
     * icon.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"};

    @Override
    public boolean onCreate() {
        return true;
    }

    private File packDir() {
        return new File(getContext().getExternalCacheDir(), "share_tmp");
    }

    private boolean isPack(List<String> segments, int index) {
        // True only when a pack id is set and the segment at index exists and equals it, so a
        // missing segment or another id matches nothing.
        return WhatsAppUtil.packId != null && segments.size() > index && WhatsAppUtil.packId.equals(segments.get(index));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.isEmpty() ? "" : segments.get(0);
        if (kind.equals("metadata")) {
            MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
            // A bare /metadata lists the pack, and /metadata/<id> returns it only for the current
            // id; any other id gives an empty cursor, not an error.
            if (WhatsAppUtil.packId != null && (segments.size() == 1 || isPack(segments, 1))) {
                // Store links and contact fields are empty, the image data version is "1", and
                // both trailing flags are 0: caching is allowed and the pack is not animated.
                cursor.addRow(new Object[]{WhatsAppUtil.packId, WhatsAppUtil.packName, "Macao Travel", TRAY_IMAGE,
                        "", "", "", "", "", "", "1", 0, 0});
            }
            return cursor;
        }
        if (kind.equals("stickers")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            // listFiles returns null when the folder is missing, which the check below turns into
            // an empty list.
            File[] files = packDir().listFiles((dir, name) -> name.endsWith(".webp"));
            if (isPack(segments, 1) && files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    cursor.addRow(new Object[]{file.getName(), ""});
                }
            }
            return cursor;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !segments.get(0).equals("stickers_asset") || !isPack(segments, 1)) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(packDir(), segments.get(2));
        // Start 0 with UNKNOWN_LENGTH hands over the whole file; open throws FileNotFoundException
        // when the file is absent.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        switch (segments.isEmpty() ? "" : segments.get(0)) {
            case "metadata":
                return (segments.size() == 1 ? "vnd.android.cursor.dir/vnd." : "vnd.android.cursor.item/vnd.")
                        + AUTHORITY + ".metadata";
            case "stickers":
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case "stickers_asset":
                // Only .png names, such as the tray icon, are PNG; every other asset is reported
                // as WebP.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
