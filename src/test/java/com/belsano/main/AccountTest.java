/*
 * Checks the account calls through BELSANO and asserts on the codes and data that SdkTest's
 * listener records. Init answers 100 or 101, login answers 200 or 201, logout answers 400 and exit
 * answers 500. Several steps call forget before a repeat, so that await and the code list see only
 * what the repeat produced.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AccountTest extends SdkTest {

    @Test
    public void initAnswersPfidOnceAndARepeatAtOnce() throws Exception {
        BELSANO.getInstance().init(activity, listener);
        // The pfid is the "belsano" pf key that newSdk sets in ConstSDK.PF_KEY_TO_BELSANO.
        assertEquals("belsano", await(100).get("pfid"));
        forget();
        BELSANO.getInstance().init(activity, listener);
        // There is no await here, so the repeat init must deliver its 100 before init returns.
        assertEquals(Arrays.asList(100), codes);
    }

    @Test
    public void initWithAWrongGameKeyFails() throws Exception {
        ConstNB.GAME_KEY = "wrong";
        BELSANO.getInstance().init(activity, listener);
        await(101);
        assertFalse(NB.getInstance().isInited());
    }

    @Test
    public void loginGivesUidAndTokenAndARepeatShowsTheToast() throws Exception {
        initAndLogin();
        // indexOf takes the first 200, the one from initAndLogin.
        Map<String, String> user = datas.get(codes.indexOf(200));
        assertEquals(NB.getInstance().getPFUid(), user.get("pfUid"));
        assertEquals(NB.getInstance().getNBToken(), user.get("pfToken"));
        forget();
        BELSANO.getInstance().login();
        // The toast is checked straight after the call, so it is shown at once. The same user map
        // then comes back as 200.
        assertEquals("帐号已登录", ShadowToast.getTextOfLatestToast());
        assertEquals(user, await(200));
    }

    @Test
    public void loginBeforeInitFinishedIsReplayed() throws Exception {
        BELSANO.getInstance().init(activity, listener);
        BELSANO.getInstance().login();
        await(200);
        // Login is called before 100 arrives. The order [100, 200] shows it was held and run after
        // init finished.
        assertEquals(Arrays.asList(100, 200), codes);
    }

    @Test
    public void logoutEndsThePlatformTokenAndForgetsTheKefuUser() throws Exception {
        initAndLogin();
        // Passport keeps the platform token in a private field. Reading it gives the openid and
        // token pair that loginAfter sends, so the same pair can be replayed after logout.
        Field token = Passport.class.getDeclaredField("token");
        token.setAccessible(true);
        Map<String, String> platform = new HashMap<>();
        platform.put("openid", NB.getInstance().getPFUid());
        platform.put("token", (String) token.get(Passport.getInstance()));
        Intent kefu = new Intent().putExtra("nb_kefu", true);
        BELSANO.getInstance().onNewIntent(kefu);
        // The nb_kefu extra opens ConstSDK.LFF_KEFU_URL, which is HOST + "/kefu" (see ConfigTest),
        // with the uid appended.
        assertEquals(HOST + "/kefu?uid=" + platform.get("openid"), shadowOf(activity).getNextStartedActivity().getDataString());

        String nbToken = NB.getInstance().getNBToken();
        BELSANO.getInstance().logout();
        // Logout's 400 carries the NB token and uid of the user it ended, both read before the
        // call.
        assertEquals(nbToken, await(400).get("pfToken"));
        assertEquals(platform.get("openid"), datas.get(codes.indexOf(400)).get("pfUid"));
        assertFalse(NB.getInstance().isLogined());
        // Waits for any Passport log line, which this test takes as the sign that the platform
        // logout has finished before the old token is replayed.
        waitFor(() -> !ShadowLog.getLogsForTag("Passport").isEmpty());
        NB.getInstance().loginAfter(platform, listener);
        assertEquals("platform token invalid", await(201).get("msg"));
        BELSANO.getInstance().onNewIntent(kefu);
        // After logout the same intent starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void switchAccountLogsOutThenLogsInAgain() throws Exception {
        initAndLogin();
        String before = NB.getInstance().getNBToken();
        forget();
        BELSANO.getInstance().switchAccount();
        await(200);
        assertEquals(Arrays.asList(400, 200), codes);
        // A switch produces a logout followed by a new login, so the NB token changes.
        assertNotEquals(before, NB.getInstance().getNBToken());
    }

    @Test
    public void exitAnswers500() throws Exception {
        initAndLogin();
        BELSANO.getInstance().exit();
        // Read without await, so exit answers 500 before it returns.
        assertEquals(Integer.valueOf(500), codes.get(codes.size() - 1));
        assertFalse(BELSANO.getInstance().isExitGame());
    }
}
