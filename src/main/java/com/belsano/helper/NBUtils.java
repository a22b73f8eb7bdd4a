/*
 * Small static helpers used across the SDK. They cover debug-gated logging, reading the process
 * name from /proc, a per-install uuid stored in SharedPreferences, and fetching an image from a
 * URL and encoding a Bitmap as PNG bytes.
 */
package com.belsano.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belsano.main.ConstNB;
import com.belsano.main.BELSANOApplicationMethods;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

/**
 * Logging, process name, device uuid and image helpers.
 */
public class NBUtils {

    public static void log(String tag, String msg) {
        // Logs only when either flag is on, so release builds stay silent unless the game turns NB
        // logging on.
        if (BELSANOApplicationMethods.IS_OPEN_NBLOG || ConstNB.DEBUG) {
            Log.d(tag, msg);
        }
    }

    /** The name in /proc/self/cmdline, up to its first NUL. */
    public static String getProcessName() {
        try (InputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            // read returns -1 at end of stream; clamping to 0 turns that into an empty name rather
            // than a negative length.
            int n = Math.max(in.read(buf), 0);
            int end = 0;
            // cmdline holds the arguments separated by NUL bytes, so the name ends at the first 0;
            // a name longer than 256 bytes is cut at 256.
            while (end < n && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** A random uuid, made once and kept in SharedPreferences. */
    public static String getSPUuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("belsano", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        // On first use the key is missing and getString returns the empty default; from then on
        // the same uuid is returned until the app's data is cleared.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** Downloads and decodes an image on a worker thread and waits for it; null on failure. */
    public static Bitmap returnBitMap(final String url) {
        // A one-element array lets the inner Runnable hand its result back, since a captured local
        // must be effectively final.
        final Bitmap[] bitmap = new Bitmap[1];
        // Network reads must not run on Android's main thread, so the fetch runs on its own
        // thread, and the caller waits for it through join.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    bitmap[0] = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    log("NBUtils", "returnBitMap:" + e);
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the result is abandoned and null returned
            // while the worker may still be running.
            return null;
        }
        return bitmap[0];
    }

    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            // Recycling happens only after compress has read the pixels; the caller must not use
            // the bitmap afterwards.
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
