/*
 * Checks how NBApplicationInit, which newSdk runs before each test, fills the config constants.
 * With META-INF/belsano.properties on the test classpath the values come from that file. When the
 * file is hidden they come from the app's manifest meta-data, and init still answers 100.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.Test;

import java.io.File;

public class ConfigTest extends SdkTest {

    @Test
    public void applicationInitReadsBelsanoProperties() {
        // newSdk set this false just before application init, so true here means the file was
        // read.
        assertTrue(ConstNB.IS_USE_INF_BELSANO);
        assertEquals("1001", ConstNB.GAME_ID);
        assertEquals("stand-in-game-key", ConstNB.GAME_KEY);
        assertEquals(HOST, ConstNB.API_HOST);
        assertEquals(HOST, ConstNB.EVENT_HOST);
        assertEquals(HOST, PassportConst.SDK_HOST);
        assertEquals(HOST + "/kefu", ConstSDK.LFF_KEFU_URL);
        assertEquals(800000, ConstSDK.NB_KEFU_QQ);
        assertTrue(BELSANOApplicationMethods.IS_OPEN_NBLOG);
    }

    /** With no META-INF file the manifest's meta-data is read; a missing analytics id must not crash init. */
    @Test
    public void withoutPropertiesTheManifestIsReadAndInitStillWorks() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("LFF_KEFU_URL", "http://127.0.0.1:18765/manifest-kefu");
        meta.putInt("NB_KEFU_QQ", 123);
        // Robolectric's package manager hands this package info back, so the meta-data is what the
        // SDK reads as its manifest meta-data.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        File file = new File(getClass().getResource("/META-INF/belsano.properties").toURI());
        File hidden = new File(file.getPath() + ".hidden");
        // The file is hidden by renaming it on disk, which works only while the resource is a
        // plain file and not inside a jar.
        assertTrue(file.renameTo(hidden));
        try {
            ConstNB.IS_USE_INF_BELSANO = false;
            BELSANO.getInstance().NBApplicationInit(activity.getApplication());
        } finally {
            // Restoring the file in finally keeps it in place for later tests even if init throws.
            assertTrue(hidden.renameTo(file));
        }
        assertEquals("http://127.0.0.1:18765/manifest-kefu", ConstSDK.LFF_KEFU_URL);
        assertEquals(123, ConstSDK.NB_KEFU_QQ);
        // With no properties file and no meta-data entry for it, the id is left as the empty
        // string.
        assertEquals("", ConstSDK.TOUTIAO_APPID);
        BELSANO.getInstance().init(activity, listener);
        assertEquals("belsano", await(100).get("pfid"));
    }
}
