/*
 * Checks the UaxFirebase plugin's two answers, with and without a google_app_id resource in the
 * build. With it, isConfigured reports the bundled project id, and getTokenSafe returns a token
 * that stays the same across calls. When the WithoutAppId shadow hides that resource, both calls
 * report missing_google_services instead of failing.
 */
package com.fenrefen.uax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class UaxFirebasePluginTest {

    @Before
    public void setUp() {
        // A new process has no FirebaseApp yet.
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void answersTheBundledProjectAndOneTokenPerInstall() throws Exception {
        WebLayer web = new WebLayer();

        JSONObject configured = web.call("UaxFirebase", "isConfigured", new JSONObject()).getJSONObject("data");
        assertTrue(configured.getBoolean("configured"));
        assertEquals("uax-local", configured.getString("projectId"));

        JSONObject first = web.call("UaxFirebase", "getTokenSafe", new JSONObject()).getJSONObject("data");
        assertTrue(first.getBoolean("ok"));
        assertTrue(first.getBoolean("configured"));
        assertFalse(first.getString("token").isEmpty());
        JSONObject second = web.call("UaxFirebase", "getTokenSafe", new JSONObject()).getJSONObject("data");
        // The token is stored on the first request, so the second call returns the same one.
        assertEquals(first.getString("token"), second.getString("token"));
    }

    @Test
    @Config(shadows = WithoutAppId.class)
    public void withoutAnApplicationIdBothAnswerNotConfigured() throws Exception {
        WebLayer web = new WebLayer();

        for (String method : new String[] {"isConfigured", "getTokenSafe"}) {
            JSONObject data = web.call("UaxFirebase", method, new JSONObject()).getJSONObject("data");
            assertFalse(method, data.getBoolean("configured"));
            assertEquals("missing_google_services", data.getString("reason"));
        }
    }

    /** Resources of a build that bundles no google_app_id. */
    @Implements(Resources.class)
    public static class WithoutAppId extends ShadowResources {
        @RealObject private Resources real;

        @Implementation
        protected int getIdentifier(String name, String type, String pkg) {
            // Zero is what getIdentifier returns for a resource that isn't found; every other name
            // goes to the real lookup.
            return "google_app_id".equals(name) ? 0 : reflector(Real.class, real).getIdentifier(name, type, pkg);
        }

        @ForType(Resources.class)
        interface Real {
            /**
             * Direct calls Android's own method rather than this shadow's, which would otherwise
             * call itself forever.
             */
            @Direct
            int getIdentifier(String name, String type, String pkg);
        }
    }
}
