/*
 * Checks what the SDK reports beyond login and pay. It covers how roles are kept and passed on to
 * the next order, how lifecycle calls are logged under the tag "NB", when init asks for
 * permissions, and which events AppLog records. The Log messages and AppLog.getEvents are read
 * back as the record of what happened.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;
import com.bytedance.applog.AppLog;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportTest extends SdkTest {
    /**
     * The permissions init is expected to request, in this order.
     */
    private static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Builds a role map whose names come from the ids. For example, role("s2", "r2") gives
     * serverName "区s2" and roleName "角色r2", with a fixed level and create time.
     */
    private static Map<String, String> role(String serverId, String roleId) {
        Map<String, String> extra = new HashMap<>();
        extra.put("serverId", serverId);
        extra.put("serverName", "区" + serverId);
        extra.put("roleId", roleId);
        extra.put("roleName", "角色" + roleId);
        extra.put("roleLevel", "9");
        extra.put("roleCreateTime", "1700000000");
        return extra;
    }

    /**
     * Messages logged under the tag "NB", in the order they were logged.
     */
    private static List<String> nbLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NB")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void rolesAreKeptReportedAndCarriedByTheNextOrder() throws Exception {
        initAndLogin();
        BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, role("s1", "r1"));
        BELSANO.getInstance().submitServerAndRole(role("s2", "r2"));
        NB nb = NB.getInstance();
        // The second submit, which has no type, replaces the first, so NB holds s2/r2.
        assertEquals(Arrays.asList("s2", "区s2", "r2", "角色r2", "9", "1700000000"),
                Arrays.asList(nb.getServerId(), nb.getServerName(), nb.getRoleId(), nb.getRoleName(), nb.getRoleLevel(), nb.getRoleCreateTime()));
        // Waits until the log line "submitServerAndRole:0,{}" appears twice, once for each submit.
        waitFor(() -> Collections.frequency(nbLogs(), "submitServerAndRole:0,{}") == 2);

        BELSANO.getInstance().pay(new NBPayInfo("cp7", "g1", "60钻石", "6"));
        waitFor(() -> nb.getOrder() != null);
        // The order created after the submits carries the last role's server and role ids.
        assertEquals("s2", nb.getOrder().optString("server_id"));
        assertEquals("r2", nb.getOrder().optString("role_id"));
    }

    @Test
    public void lifecycleCallsReachNbAndDestroyForgetsTheKefuUser() throws Exception {
        initAndLogin();
        BELSANO game = BELSANO.getInstance();
        Intent kefu = new Intent().putExtra("nb_kefu", true);
        game.onNewIntent(kefu);
        // While logged in, the nb_kefu intent starts an activity.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        game.onStart();
        game.onRestart();
        game.onResume();
        game.onAttachedToWindow();
        game.onWindowFocusChanged(true);
        game.onConfigurationChanged(new Configuration());
        game.onActivityResult(7, 0, null);
        game.onSaveInstanceState(new Bundle());
        game.onPause();
        game.onStop();
        game.finish();
        game.onDestroy();
        // Joining the list into one string lets contains match a call name inside any message.
        // "onConfigurationChanged:" is matched only as a prefix, since the Configuration text
        // follows it.
        String logs = nbLogs().toString();
        for (String call : new String[]{"onNewIntent:Intent", "onStart", "onRestart", "onResume", "onAttachedToWindow", "onWindowFocusChanged:true",
                "onConfigurationChanged:", "onActivityResult:7/0/null", "onSaveInstanceState:Bundle", "onPause", "onStop", "finish", "onDestroy"}) {
            assertTrue(call, logs.contains(call));
        }
        game.onNewIntent(kefu);
        // After onDestroy the same intent starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void initAsksForPermissionsOnlyWhenOneIsMissing() throws Exception {
        // Set after newSdk, which resets it to false.
        ConstSDK.IS_OPEN_PEEMISSION_TO_ASK = true;
        BELSANO.getInstance().init(activity, listener);
        await(100);
        // The first init finds both permissions missing and requests the pair.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // newSdk makes a fresh activity, so a null below means this activity never asked.
        newSdk();
        ConstSDK.IS_OPEN_PEEMISSION_TO_ASK = true;
        BELSANO.getInstance().init(activity, listener);
        await(100);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void analyticsKeepsEventsOnlyWithItsAppId() throws Exception {
        initAndLogin();
        BELSANO.getInstance().onPause();
        // With TOUTIAO_APPID empty, onPause leaves AppLog with no events.
        assertEquals(Collections.emptyList(), AppLog.getEvents());

        newSdk();
        ConstSDK.TOUTIAO_APPID = "ta1";
        ConstSDK.PF_KEY_TO_BELSANO = "toutiao";
        forget();
        initAndLogin();
        // The init answer echoes the pf key set here, so pfid is "toutiao".
        assertEquals("toutiao", datas.get(codes.indexOf(100)).get("pfid"));
        BELSANO.getInstance().onPause();
        BELSANO.getInstance().onResume();
        WebView page = pay("cp8");
        String order = NB.getInstance().getOrder().optString("sdk_order_id");
        // Marks the order paid so that walking the page gives 300 and a purchase event.
        http("POST", HOST + "/stub/paid", "order=" + order);
        walk(page);
        await(300);
        // The events expected once an app id is set, in order: init with the id and pf key, user
        // with the saved device uuid, register, the two lifecycle calls, and purchase with goods
        // g1 and the order id.
        assertEquals(Arrays.asList("init:ta1,toutiao", "user:" + NBUtils.getSPUuid(activity), "register:cm,true", "onPause", "onResume",
                "purchase:goods,g1," + order + ",1,cm,¥,true,1"), AppLog.getEvents());
    }
}
