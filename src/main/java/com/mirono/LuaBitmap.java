/*
 * Turns a file path or an http(s) URL into a Bitmap. A URL is downloaded once into the cache and
 * decoded from the cached file after that. getBitmap picks the file through isUrl and cacheFile,
 * downloads it on a cache miss, and then decodes it. checkCache only tells whether a URL's file is
 * already present. download writes to a ".tmp" sibling and renames it into place.
 */
package com.mirono;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Images of http(s) URLs are kept in the context's cache dir under "images", one file per URL
 * named by the MD5 of the URL; other paths are decoded as they are.
 */
public class LuaBitmap {

    private static File cacheFile(LuaContext context, String url) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // %032x keeps leading zeros, so every name is exactly 32 hex digits; signum 1 makes
            // BigInteger read the digest as unsigned.
            String name = String.format("%032x", new BigInteger(1, hash));
            return new File(new File(context.getContext().getCacheDir(), "images"), name);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isUrl(String path) {
        String p = path.toLowerCase();
        return p.startsWith("http://") || p.startsWith("https://");
    }

    public static boolean checkCache(LuaContext context, String url) {
        return cacheFile(context, url).isFile();
    }

    public static Bitmap getBitmap(LuaContext context, String path) throws IOException {
        File file = isUrl(path) ? cacheFile(context, path) : new File(path);
        // A cached file is reused with no freshness check; only a missing file triggers a
        // download.
        if (isUrl(path) && !file.isFile()) download(path, file);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // decodeFile returns null for a missing or undecodable file, and that becomes an
        // IOException naming the original path.
        if (bitmap == null) throw new IOException("cannot decode image: " + path);
        return bitmap;
    }

    // 先写入临时文件，完整后再改名，checkCache 不会看到半个文件
    private static void download(String url, File file) throws IOException {
        File dir = file.getParentFile();
        // Another download may create the directory at the same moment; only a missing one is an error.
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("cannot create " + dir);
        File tmp = new File(dir, file.getName() + ".tmp");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            // Any non-2xx status is an error before anything is written; for example, 404 / 100 =
            // 4.
            if (code / 100 != 2) throw new IOException("HTTP " + code + ": " + url);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
        } finally {
            conn.disconnect();
            // Runs after success too: the rename has already moved tmp away, so this delete only
            // removes a partial file left by a failure.
            tmp.delete();
        }
    }
}
