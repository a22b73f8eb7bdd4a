/*
 * Drives phone binding in two ways. One path fills the SDK's bind dialog fields and clicks its
 * buttons. The other makes the calls a game with its own UI would make. The sms helper reads back
 * the code sent for a mobile from HOST, so that a correct code can be entered. Results come as
 * 600/601 for sending a code, 610/611 for binding and 620/621 for checking.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.belsano.helper.NBResFinder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class BindPhoneTest extends SdkTest {

    /** The auth code the stand-in "sent" to that mobile. */
    private static String sms(String mobile) throws Exception {
        // Reads data.code from the JSON answer of GET /stub/sms.
        return new JSONObject(http("GET", HOST + "/stub/sms?mobile=" + mobile, null)).getJSONObject("data").getString("code");
    }

    /**
     * Fills both fields every time, even with empty text, so each click sends exactly the values
     * given. button is the id name of the view to click.
     */
    private void tap(Dialog dialog, String mobile, String code, String button) {
        ((EditText) dialog.findViewById(NBResFinder.getId(activity, "id", "nb_bind_mobile"))).setText(mobile);
        ((EditText) dialog.findViewById(NBResFinder.getId(activity, "id", "nb_bind_code"))).setText(code);
        dialog.findViewById(NBResFinder.getId(activity, "id", button)).performClick();
    }

    @Test
    public void theDialogSendsACodeAndBindsWithIt() throws Exception {
        BELSANO.getInstance().init(activity, listener);
        await(100);
        BELSANO.getInstance().bindPhone();
        // Before login, bindPhone shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        BELSANO.getInstance().login();
        await(200);
        BELSANO.getInstance().bindPhone();
        // After login the dialog appears later, so it is polled for.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();

        forget();
        tap(dialog, "", "", "nb_bind_getcode");
        // With an empty mobile the toast is shown at once, before any code is heard.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        tap(dialog, "13800000001", "", "nb_bind_getcode");
        await(600);
        // The server sends six-digit codes, so this seven-digit code cannot match.
        tap(dialog, "13800000001", "1234567", "nb_bind_submit");
        assertEquals("验证码错误", await(611).get("msg"));
        // A failed bind leaves the dialog open for another try.
        assertTrue(dialog.isShowing());
        tap(dialog, "13800000001", sms("13800000001"), "nb_bind_submit");
        await(610);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aGameWithItsOwnUiBindsAndChecks() throws Exception {
        initAndLogin();
        String uid = datas.get(codes.indexOf(200)).get("pfUid");
        BELSANO.getInstance().bindMobileCheck("13800000002", uid);
        // Before binding, the check answers 620 with only bound = "0".
        assertEquals(Collections.singletonMap("bound", "0"), await(620));
        BELSANO.getInstance().getAuthCode("1380000", "0");
        // A seven-digit mobile is refused with 601 and the server's message.
        assertEquals("手机号格式错误", await(601).get("msg"));
        BELSANO.getInstance().getAuthCode("13800000002", "0");
        await(600);
        BELSANO.getInstance().bindMobile("13800000002", sms("13800000002"), uid);
        await(610);
        forget();
        BELSANO.getInstance().bindMobileCheck("13800000002", uid);
        // forget makes await see only the second check, which now reports "1".
        assertEquals("1", await(620).get("bound"));
        BELSANO.getInstance().bindMobileCheck("", uid);
        // An empty mobile makes the check fail with 621.
        await(621);
    }
}
