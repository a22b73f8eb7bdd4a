/*
 * Checks the share sheet. Each test starts with the static platform configs cleared and init
 * finished. A layout is visible only for the platforms configured here. Tapping a platform starts
 * a send intent and answers 420 with plat, and cancel answers 421. A platform whose app is not
 * installed shows a toast and starts nothing.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.belsano.helper.NBResFinder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

public class ShareTest extends SdkTest {
    private static final String LINK = "https://game.example/invite";

    @Before
    public void noPlatforms() throws Exception {
        // sShareConfigs is static, so it survives newSdk's reset of the singletons. Clearing it
        // stops one test's platforms from showing in the next.
        Field f = NBShare.class.getDeclaredField("sShareConfigs");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        BELSANO.getInstance().init(activity, listener);
        await(100);
    }

    /** Opens the share sheet and returns the layout of the platform with that id. */
    private View sheet(String id) {
        // Each call opens a new sheet, and the latest dialog is taken as that sheet.
        BELSANO.getInstance().share(1, "", HOST + "/icon.png", "标题", "描述", LINK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(NBResFinder.getId(activity, "id", id));
    }

    private Intent tap(String layout) {
        ((ViewGroup) sheet(layout)).getChildAt(0).performClick();
        // Gives null when the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theSheetShowsConfiguredPlatformsAndSharesThroughThem() throws Exception {
        // The setNBShare arguments left empty here match the layout_pyq and layout_weibo entries
        // that stay GONE below.
        BELSANO.getInstance().setNBShare("wx-app", "", "qq-app", "", "");
        BELSANO.getInstance().setQzoneShare("qzone-app");
        BELSANO.getInstance().shareInit(HOST + "/icon.png");
        View weixin = sheet("layout_weixin");
        View root = weixin.getRootView();
        assertEquals(View.VISIBLE, weixin.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(NBResFinder.getId(activity, "id", "layout_qq")).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(NBResFinder.getId(activity, "id", "layout_qzone")).getVisibility());
        assertEquals(View.GONE, root.findViewById(NBResFinder.getId(activity, "id", "layout_pyq")).getVisibility());
        assertEquals(View.GONE, root.findViewById(NBResFinder.getId(activity, "id", "layout_weibo")).getVisibility());
        ((ViewGroup) weixin).getChildAt(0).performClick();
        assertEquals("weixin", await(420).get("plat"));

        Intent qq = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq").setType("text/plain");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.tencent.mobileqq";
        app.activityInfo.name = "ShareActivity";
        // Registers an app that resolves a text/plain ACTION_SEND for that package, so the qzone
        // tap has a target to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(qq, app);
        forget();
        Intent sent = tap("layout_qzone");
        assertEquals("qzone", await(420).get("plat"));
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        // The appid extra carries "qq-app", the value passed to setNBShare, and not the one passed
        // to setQzoneShare.
        assertEquals("qq-app", sent.getStringExtra("appid"));
        assertEquals("标题", sent.getStringExtra("title"));
        assertEquals("描述", sent.getStringExtra("summary"));
        assertEquals(LINK, sent.getStringExtra("targetUrl"));

        forget();
        activity.finish();
        activity = Robolectric.setupActivity(Activity.class);
        // Re-registers the listener against a new Activity after the first one finishes.
        BELSANO.getInstance().registerListener(activity, listener);
        sheet("btn_cancel").performClick();
        // The sheet opened after registerListener is built on the new Activity.
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        await(421);
        // Cancel delivers 421 and nothing else.
        assertEquals(1, codes.size());
    }

    @Test
    public void weiboSharesOnlyWhenItsAppIsInstalled() throws Exception {
        BELSANO.getInstance().setWeiboShare("wb-app");
        assertNull(tap("layout_weibo"));
        // With no app installed the tap starts nothing and only shows a toast.
        assertEquals("分享失败，没有安装微博客户端", ShadowToast.getTextOfLatestToast());

        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(activity.getPackageManager()).installPackage(weibo);
        Intent sent = tap("layout_weibo");
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("标题", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the description, a space, then the link.
        assertEquals("描述 " + LINK, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("weibo", await(420).get("plat"));
    }
}
