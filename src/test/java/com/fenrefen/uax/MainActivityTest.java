/*
 * Builds MainActivity through WebLayer and checks two things: the bridge knows all three plugins
 * by name, and a real round trip through the bridge returns the app's version.
 */
package com.fenrefen.uax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithThePluginsAndAnswersTheWebLayer() throws Exception {
        WebLayer web = new WebLayer();
        for (String name : new String[] {"ApkUpdater", "UaxFiles", "UaxFirebase"}) {
            // Null here means MainActivity did not register that plugin before the bridge was
            // built.
            assertNotNull(name, web.activity.getBridge().getPlugin(name));
        }

        JSONObject answer = web.call("ApkUpdater", "getAppVersion", new JSONObject());

        assertTrue(answer.getBoolean("success"));
        assertEquals("1.0", answer.getJSONObject("data").getString("versionName"));
        assertEquals(1, answer.getJSONObject("data").getLong("versionCode"));
    }
}
