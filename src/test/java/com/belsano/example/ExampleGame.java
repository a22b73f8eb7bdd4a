package com.belsano.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.main.BELSANO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * A short game on the SDK, run under Robolectric against the stand-in server:
 * mvn -B test -Dtest=ExampleGame
 * It inits, logs in, pays (the player closes the pay page unpaid), logs out and exits, printing every code and data it hears.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    private boolean over = false;

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        BELSANO.getInstance().NBApplicationInit(activity.getApplication());
        BELSANO.getInstance().init(activity, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                System.out.println("game heard " + code + " " + data);
                switch (code) {
                    case 100:
                        BELSANO.getInstance().login();
                        break;
                    case 200:
                        BELSANO.getInstance().pay(new NBPayInfo("cp-1", "g1", "60 gems", "6"));
                        break;
                    case 301:
                        BELSANO.getInstance().logout();
                        break;
                    case 400:
                        BELSANO.getInstance().exit();
                        break;
                    default:
                        over = true;
                        break;
                }
            }
        });
        for (long end = System.currentTimeMillis() + 20000; !over && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog page : ShadowDialog.getShownDialogs()) {
                View close = page.findViewById(activity.getResources().getIdentifier("nbpay_webview_close", "id", activity.getPackageName()));
                if (close != null && page.isShowing()) {
                    close.performClick();
                }
            }
        }
        if (!over) {
            throw new AssertionError("the game did not reach exit");
        }
    }
}
