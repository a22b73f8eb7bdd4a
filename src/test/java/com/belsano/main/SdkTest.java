package com.belsano.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belsano.helper.NBResult;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    static final String HOST = "http://127.0.0.1:18765";
    protected Activity activity;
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
        for (Class<?> c : new Class<?>[]{BELSANO.class, NB.class, Passport.class, PassportQiYu.class, NBShare.class, NBHTTP.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ConstNB.IS_USE_INF_BELSANO = false;
        ConstSDK.TOUTIAO_APPID = "";
        ConstSDK.PF_KEY_TO_BELSANO = "belsano";
        ConstSDK.IS_OPEN_PEEMISSION_TO_ASK = false;
        activity = Robolectric.setupActivity(Activity.class);
        BELSANO.getInstance().NBApplicationInit(activity.getApplication());
    }

    /** Runs the main looper until done says so, for at most ten seconds. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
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
        waitFor(() -> codes.contains(code));
        return datas.get(codes.lastIndexOf(code));
    }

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

    /** The answer of a test's own call to the stand-in server. */
    static String http(String method, String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        if (form != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
        }
        if (conn.getResponseCode() == 302) {
            return conn.getHeaderField("Location");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
        }
        return out.toString("UTF-8");
    }
}
