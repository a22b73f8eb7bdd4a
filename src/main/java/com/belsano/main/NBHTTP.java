/*
 * Sends form-encoded POSTs to the SDK servers and hands back parsed JSON. getCommonReqParams adds
 * game_id, oaid and a seconds timestamp to a request, then signs the whole set with an MD5 over
 * the sorted pairs and GAME_KEY. post runs request on a new thread and posts the answer through a
 * main-looper Handler, so callbacks can touch UI. Network errors and non-JSON bodies become a
 * failure with code -1, and only code 0 counts as success.
 */
package com.belsano.main;

import android.os.Handler;
import android.os.Looper;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBMsa;
import com.belsano.helper.NBUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Form POSTs to the SDK servers. The request runs on a worker thread and the answer comes back on
 * the main thread: onSuccess for code 0, otherwise onFailed with the answer or {code:-1,msg}.
 */
public class NBHTTP {
    private static final String TAG = "NBHTTP";
    private static NBHTTP sInstance;
    /**
     * Bound to the main looper, so answers run on the UI thread whichever thread called post.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NBHTTP() {
    }

    public static synchronized NBHTTP getInstance() {
        if (sInstance == null) {
            sInstance = new NBHTTP();
        }
        return sInstance;
    }

    /** A copy of params plus game_id, oaid, time and their sign. */
    public static Map<String, String> getCommonReqParams(Map<String, String> params) {
        // A TreeMap sorts the keys, so the signed string lists pairs in key order whatever order
        // the caller used.
        Map<String, String> p = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values become empty strings, so neither the sign nor URLEncoder in request
            // meets a null.
            p.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        p.put("game_id", ConstNB.GAME_ID);
        p.put("oaid", NBMsa.getOAID());
        p.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            // For params {b=2, a=1} the string is a=1&b=2&game_id=…&oaid=…&time=…&key= followed by
            // GAME_KEY; sign is then added after hashing, so it is not part of its own input.
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        sb.append("key=").append(ConstNB.GAME_KEY);
        p.put("sign", md5(sb.toString()));
        // Copying into a HashMap means the form body is sent in no fixed order; only the sign
        // depends on order.
        return new HashMap<>(p);
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                // Each digest byte becomes two lowercase hex digits, so byte -1 gives "ff" and the
                // 16-byte digest a 32-character string.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always present on the platform, so a failure here is raised as an
            // unchecked exception rather than handled.
            throw new IllegalStateException(e);
        }
    }

    public void post(final String url, final Map<String, String> params, final NBHTTPResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    // A timeout, an I/O error or a body that is not a JSON object all land in the
                    // catch below.
                    json = new JSONObject(request(url, params));
                } catch (Exception e) {
                    json = new JSONObject();
                    try {
                        json.put("code", -1).put("msg", String.valueOf(e));
                    } catch (Exception ignored) {
                    }
                }
                NBUtils.log(TAG, url + " -> " + json);
                final JSONObject answer = json;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A missing code reads as -1, so only an explicit code of 0 reaches
                        // onSuccess.
                        if (answer.optInt("code", -1) == 0) {
                            result.onSuccess(answer);
                        } else {
                            result.onFailed(answer);
                        }
                    }
                });
            }
        }).start();
    }

    private static String request(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds each for connect and read bound how long the worker thread waits.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Status 400 and above reads the error stream, so a server's JSON error body still reaches
        // post and its msg is kept.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // A null stream leaves the body empty, which the JSONObject parse in post rejects, giving
        // code -1.
        for (int n; in != null && (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        conn.disconnect();
        return buf.toString("UTF-8");
    }
}
