/*
 * Base for the SDK tests. Before each test it clears the SDK singletons and the static config they
 * read, resets AppLog, makes a new Activity and runs application init. The listener appends each
 * code and its data to two lists that share one index. The helpers poll the main looper until a
 * condition holds, open and walk the pay page, and make raw HTTP calls to HOST.
 */
package com.belsano.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;
import com.bytedance.applog.AppLog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A game's Activity with the SDK's singletons new, its config loaded and a listener that records
 * every code and data it hears; the stand-in server runs for the whole test run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /**
     * ConfigTest asserts that the config loaded from the properties file points API_HOST and the
     * other hosts here.
     */
    static final String HOST = "http://127.0.0.1:18765";
    protected Activity activity;
    /**
     * codes and datas always grow and shrink together, so datas.get(i) is the data of
     * codes.get(i).
     */
    protected final List<Integer> codes = new ArrayList<>();
    protected final List<Map<String, String>> datas = new ArrayList<>();
    protected final NBResult listener = new NBResult() {
        @Override
        public void onResult(int code, Map<String, String> data) {
            codes.add(code);
            datas.add(data);
        }
    };

    @Before
    public void newSdk() throws Exception {
        // Setting each class's sInstance to null makes the next getInstance build a new instance.
        // A class without that field throws NoSuchFieldException and fails the test before it
        // starts.
        for (Class<?> c : new Class<?>[]{BELSANO.class, NB.class, Passport.class, PassportQiYu.class, NBShare.class, NBHTTP.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // These statics outlive a test, so they are reset before NBApplicationInit runs.
        // ConfigTest shows that init sets IS_USE_INF_BELSANO back to true when the properties file
        // is present.
        ConstNB.IS_USE_INF_BELSANO = false;
        ConstSDK.TOUTIAO_APPID = "";
        ConstSDK.PF_KEY_TO_BELSANO = "belsano";
        ConstSDK.IS_OPEN_PEEMISSION_TO_ASK = false;
        // Clearing AppLog's config and its event list keeps one test's analytics out of the next.
        Field config = AppLog.class.getDeclaredField("sConfig");
        config.setAccessible(true);
        config.set(null, null);
        AppLog.getEvents().clear();
        activity = Robolectric.setupActivity(Activity.class);
        BELSANO.getInstance().NBApplicationInit(activity.getApplication());
    }

    /** Runs the main looper until done says so, for at most ten seconds. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass idles the main looper, runs what was posted to it, then checks done, with a 10
        // ms sleep between passes. After ten seconds it fails and lists the codes heard so far.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out; heard " + codes);
    }

    /** The data of the last code the listener heard, once it has heard it. */
    protected Map<String, String> await(final int code) throws InterruptedException {
        // A code heard before is enough to return at once, so callers forget first when they wait
        // for a repeat. lastIndexOf then returns the newest data for that code.
        waitFor(() -> codes.contains(code));
        return datas.get(codes.lastIndexOf(code));
    }

    /**
     * Clears both lists together so their indexes stay paired.
     */
    protected void forget() {
        codes.clear();
        datas.clear();
    }

    protected void initAndLogin() throws InterruptedException {
        BELSANO.getInstance().init(activity, listener);
        await(100);
        BELSANO.getInstance().login();
        await(200);
    }

    protected Dialog payDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Shown dialogs can include ones already dismissed, so only a showing dialog with the
            // nbpay_webview view counts.
            if (d.isShowing() && d.findViewById(NBResFinder.getId(activity, "id", "nbpay_webview")) != null) {
                return d;
            }
        }
        return null;
    }

    /** Pays and waits for the pay page, which has loaded its pay_url. */
    protected WebView pay(String cpOrderId) throws Exception {
        // Uses goods g1 and amount "6", which the server accepts.
        BELSANO.getInstance().pay(new NBPayInfo(cpOrderId, "g1", "60钻石", "6"));
        waitFor(() -> payDialog() != null);
        WebView page = payDialog().findViewById(NBResFinder.getId(activity, "id", "nbpay_webview"));
        // The page must already have loaded a pay_url under HOST + "/pay/page?order=".
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(HOST + "/pay/page?order="));
        return page;
    }

    /** Loads the page as a browser does and hands its redirect to the WebViewClient. */
    protected void walk(WebView page) throws Exception {
        // http does not follow redirects, so for the pay page's 302 it returns the Location. That
        // result URL goes to the WebViewClient, which must return true to show that it handled it.
        String next = http("GET", shadowOf(page).getLastLoadedUrl(), null);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next));
    }

    /** The answer of a test's own call to the stand-in server. */
    static String http(String method, String url, String form) throws Exception {
        // The connection must not follow redirects, or the 302's Location could not be returned.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        // The method is set before the body is written, and a form is sent as UTF-8. A null form
        // sends no body.
        if (form != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // A 302 returns only its Location header and no body.
        if (conn.getResponseCode() == 302) {
            return conn.getHeaderField("Location");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] b = new byte[4096];
            // read returns -1 at the end of the stream, which ends the copy.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
        }
        return out.toString("UTF-8");
    }
}
