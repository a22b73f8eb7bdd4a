/*
 * Plays one whole session through the SDK's public calls, with each step started by the result
 * code of the step before it: 100 leads to login, 200 to pay, 301 to share, 420 to logout and 400
 * to exit. A polling loop runs the main looper and clicks through the pay page or share sheet
 * whenever one is showing. Exit's 500, like any code not listed, falls to default and sets over,
 * which ends the loop. Twenty seconds without that fails the test.
 */
package com.belsano.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.main.BELSANO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

/**
 * A short game on the SDK, run under Robolectric against the stand-in server:
 * mvn -B test -Dtest=ExampleGame
 * It inits, logs in, pays (the player closes the pay page unpaid), shares (the player taps WeChat), logs out
 * and exits, printing every code and data it hears.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Written by the listener and read as the loop's stop condition.
     */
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
                        // The fourth argument is the amount. The loop below closes this pay page
                        // unpaid, which PayTest shows answers 301 and so leads on to share.
                        BELSANO.getInstance().pay(new NBPayInfo("cp-1", "g1", "60 gems", "6"));
                        break;
                    case 301:
                        BELSANO.getInstance().setWeixinShare("wx-app-id");
                        BELSANO.getInstance().share(1, "", "http://127.0.0.1:18765/icon.png", "Come play", "Join my guild", "https://game.example/invite");
                        break;
                    case 420:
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
        // Sleeps 10 ms between passes. Each pass idles the main looper so that tasks posted to it
        // get run before the dialogs are checked.
        for (long end = System.currentTimeMillis() + 20000; !over && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Walks a copy, so a click that shows or dismisses a dialog does not change the list
            // being walked. Ids are looked up by name with getIdentifier, and a name that is not
            // found gives 0.
            for (Dialog shown : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                View close = shown.findViewById(activity.getResources().getIdentifier("nbpay_webview_close", "id", activity.getPackageName()));
                ViewGroup weixin = shown.findViewById(activity.getResources().getIdentifier("layout_weixin", "id", activity.getPackageName()));
                // The list can still hold a dialog that was dismissed, so isShowing keeps a closed
                // page or sheet from being clicked again.
                if (close != null && shown.isShowing()) {
                    close.performClick();
                } else if (weixin != null && shown.isShowing()) {
                    weixin.getChildAt(0).performClick();
                }
            }
        }
        if (!over) {
            throw new AssertionError("the game did not reach exit");
        }
    }
}
