/*
 * Reads the home and lock wallpapers into bitmaps, blurs bitmaps, sets wallpapers and saves images
 * to shared storage. The readers decode straight from the descriptor that WallpaperManager returns
 * and then close it, and the setters turn an IOException into false. saveWallpaper and
 * saveLockWallpaper chain a read, a JPEG save and a recycle, so those bitmaps never reach the
 * caller. Below API 29, saving writes a file and broadcasts a media scan; from API 29 on, it
 * inserts a MediaStore row and streams into it.
 */
package com.mirono;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LuaWallpaper {
    // 模糊处理壁纸
    public static Bitmap blurBitmap(Context context, Bitmap src, float radius) {
        int w = src.getWidth();
        int h = src.getHeight();

        // 检查图片大小，如果太大则进行降采样
        float scaleFactor = 1.0f;
        int maxSize = 1536;
        if (w > maxSize || h > maxSize) {
            // Only the longer side is capped: a 4000x3000 image gives 1536/4000 = 0.384, so it
            // becomes 1536x1152 and keeps its aspect ratio.
            scaleFactor = maxSize / (float) Math.max(w, h);
        }

        if (scaleFactor < 1.0f) {
            int scaledW = Math.round(w * scaleFactor);
            int scaledH = Math.round(h * scaleFactor);
            // Reassigning src leaves the caller's bitmap untouched; the scaled copy is what gets
            // blurred, so the result has the reduced size.
            src = Bitmap.createScaledBitmap(src, scaledW, scaledH, true);
        }

        Bitmap dst;
        RenderScript script = null;
        try {
            script = RenderScript.create(context);
            // A mutable ARGB_8888 copy gives the output allocation a 4-byte-per-pixel target that
            // matches the U8_4 element the blur script is created with.
            dst = src.copy(Bitmap.Config.ARGB_8888, true);

            Allocation in = Allocation.createFromBitmap(script, src);
            Allocation out = Allocation.createFromBitmap(script, dst);

            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(script, Element.U8_4(script));
            // ScriptIntrinsicBlur accepts only radii above 0 and up to 25; other values make
            // setRadius throw.
            blur.setRadius(radius);
            blur.setInput(in);
            blur.forEach(out);

            // Moves the blurred pixels from the allocation back into dst, which is returned only
            // if every step above succeeds.
            out.copyTo(dst);
        } finally {
            // The RenderScript context is released even when a step throws; script stays null if
            // create itself failed.
            if (script != null) {
                script.destroy();
            }
        }

        return dst;
    }

    public static Bitmap getLockWallpaper(Context context) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        ParcelFileDescriptor pfd = manager.getWallpaperFile(WallpaperManager.FLAG_LOCK);
        // When no descriptor comes back, the method returns null instead of decoding.
        if (pfd == null) {
            return null;
        }
        // Decoding has to happen before close because it reads through the open descriptor; the
        // result can still be null if the data can't be decoded.
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
        try {
            // A failed close is ignored because the bitmap is already decoded.
            pfd.close();
        } catch (Exception ignored) {

        }
        return bitmap;
    }

    public static Bitmap getWallpaper(Context context) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        ParcelFileDescriptor pfd = manager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
        if (pfd == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
        try {
            pfd.close();
        } catch (Exception ignored) {

        }
        return bitmap;
    }

    public static boolean setWallpaper(Context context, Bitmap bitmap) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        try {
            // The null crop hint uses the whole bitmap, true allows backup, and FLAG_SYSTEM limits
            // the change to the home screen; only an IOException yields false.
            manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean setLockWallpaper(Context context, Bitmap bitmap) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        try {
            manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean setAll(Context context, Bitmap bitmap) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        try {
            // The one-argument overload applies the bitmap to both the home and lock screens.
            manager.setBitmap(bitmap);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Always writes JPEG at quality 100 to external storage root/path/name, whatever extension
     * name has. Write errors are rethrown unchecked, so the scan broadcast only follows a
     * completed write.
     */
    public static void saveBitmapForPath(Context context, Bitmap bitmap, String path, String name) {

        try {
            File folder = new File(Environment.getExternalStorageDirectory(), path);
            if (!folder.exists()) {
                // The mkdirs result is not checked; a missing folder shows up as the stream's
                // IOException.
                folder.mkdirs();
            }
            File file = new File(folder.getAbsolutePath() + "/" + name);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();

            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), path + "/" + name))));
    }

    public static void saveBitmap(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String name) {
        // Below API 29, RELATIVE_PATH is unavailable, so the file is written directly and then
        // scanned. Write errors are ignored and the broadcast is still sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/暮光/");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder, name);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(format, 100, fos);
                fos.flush();
            } catch (IOException ignored) {
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        // The MediaStore places the file under this relative path, which takes the place of the
        // mkdirs step in the older branch.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/暮光/");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Any format other than PNG is recorded as image/jpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg");
        values.put(MediaStore.MediaColumns.WIDTH, bitmap.getWidth());
        values.put(MediaStore.MediaColumns.HEIGHT, bitmap.getHeight());

        // A null uri skips writing entirely; like write errors, this is not reported to the
        // caller.
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri != null) {
            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                if (outputStream != null) {

                    // Quality 100 matters only for lossy formats; PNG ignores it.
                    bitmap.compress(format, 100, outputStream);
                }
            } catch (IOException ignored) {
            }
        }
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String name) {
        saveBitmap(context, bitmap, Bitmap.CompressFormat.JPEG, name);
    }

    public static void saveBitmapPNG(Context context, Bitmap bitmap, String name) {
        saveBitmap(context, bitmap, Bitmap.CompressFormat.PNG, name);
    }

    public static void saveWallpaper(Context context, String name) {
        Bitmap bitmap = getWallpaper(context);
        if (bitmap == null) {
            return;
        }
        saveBitmap(context, bitmap, name);
        // The bitmap is local and saveBitmap has already finished writing it, so it is recycled
        // here.
        bitmap.recycle();
    }

    public static void saveLockWallpaper(Context context, String name) {
        Bitmap bitmap = getLockWallpaper(context);
        if (bitmap == null) {
            return;
        }
        saveBitmap(context, bitmap, name);
        bitmap.recycle();
    }


}
