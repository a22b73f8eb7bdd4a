/*
 * Covers pay from start to finish. Pay before login is refused, a second pay while a page is open
 * is refused, and a page walked while its order is unpaid answers 301. Once an order is marked
 * paid through POST /stub/paid, walking its page answers 300. Pay and walk are SdkTest helpers
 * that wait for the page and follow its redirect.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class PayTest extends SdkTest {

    @Test
    public void payIsUnpaidUntilTheOrderIsMarkedPaid() throws Exception {
        BELSANO.getInstance().init(activity, listener);
        await(100);
        BELSANO.getInstance().pay(new NBPayInfo("cp0", "g1", "60钻石", "6"));
        assertEquals("请先登录帐号", ShadowToast.getTextOfLatestToast());
        // No code is delivered for the refused call, only the toast.
        assertEquals(Arrays.asList(100), codes);
        BELSANO.getInstance().login();
        await(200);

        WebView page = pay("cp1");
        BELSANO.getInstance().pay(new NBPayInfo("cp2", "g1", "60钻石", "6"));
        // While cp1's page is open the new pay only shows a toast and leaves cp1 as the current
        // order.
        assertEquals("支付正在进行", ShadowToast.getTextOfLatestToast());
        walk(page);
        assertEquals(Collections.singletonMap("cpOrderId", "cp1"), await(301));
        // The 301 carries just the cpOrderId, and isPaying is false again once it is delivered.
        assertFalse(NB.getInstance().isPaying());

        page = pay("cp3");
        assertEquals("{\"code\":0,\"msg\":\"ok\",\"data\":{}}",
                http("POST", HOST + "/stub/paid", "order=" + NB.getInstance().getOrder().optString("sdk_order_id")));
        walk(page);
        assertEquals("cp3", await(300).get("cpOrderId"));
        // Success dismisses the pay dialog. The next line shows that a new pay can open a page
        // again.
        assertTrue(payDialog() == null);
        pay("cp9");
    }

    @Test
    public void aRefusedOrderFails() throws Exception {
        initAndLogin();
        // The amount "0" is refused when the order is created, so 301 comes without any page being
        // shown.
        BELSANO.getInstance().pay(new NBPayInfo("cp4", "g1", "60钻石", "0"));
        assertEquals("cp4", await(301).get("cpOrderId"));
        assertEquals("订单创建失败，请稍候再试.", ShadowToast.getTextOfLatestToast());
        assertFalse(NB.getInstance().isPaying());
    }

    @Test
    public void closingThePageFailsAndANewPayShowsItAgain() throws Exception {
        initAndLogin();
        WebView first = pay("cp5");
        Dialog dialog = payDialog();
        dialog.findViewById(NBResFinder.getId(activity, "id", "nbpay_webview_close")).performClick();
        assertEquals("cp5", await(301).get("cpOrderId"));
        assertFalse(dialog.isShowing());
        // A different WebView shows that the closed page is not reused.
        assertNotSame(first, pay("cp6"));
    }
}
