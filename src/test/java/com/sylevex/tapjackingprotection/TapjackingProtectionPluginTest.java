/*
 * Checks the tapjacking plugin that Cordova creates for MainActivity. On the current SDK, starting
 * the activity sets the window's hide-non-system-overlays flag; with SDK_INT forced to Android 11,
 * the web view filters obscured touches instead. Each test overwrites the static SDK_INT, so its
 * starting value is saved and put back after every test.
 */
package com.sylevex.tapjackingprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.view.WindowManager;

import io.cordova.hellocordova.MainActivity;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TapjackingProtectionPluginTest {
    /**
     * Captured at construction, before any test changes it, so restoreSdk can undo the change and
     * later tests in the same JVM see the real level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void grantDeclaredPermission() {
        // Grants the permission the manifest declares before the activity starts, as the download
        // test's setup does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static boolean hidesOverlays(MainActivity activity) {
        // Reads the window's private flags and tests only the bit that hides non-system overlay
        // windows.
        return (activity.getWindow().getAttributes().privateFlags
                & WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS) != 0;
    }

    @Test
    public void startHidesOverlayWindows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");

        // Checked before getPlugin, which would create and initialize the plugin itself.
        assertTrue(hidesOverlays(activity));
        assertEquals(TapjackingProtectionPlugin.class,
                appView.getPluginManager().getPlugin("TapjackingProtection").getClass());
    }

    @Test
    public void belowAndroid12WebViewFiltersObscuredTouches() {
        // Set before the activity is built, so the plugin sees Android 11 when the activity
        // starts.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");

        assertTrue(appView.getView().getFilterTouchesWhenObscured());
        // On this level the overlay flag is left unset; only the touch filter applies.
        assertFalse(hidesOverlays(activity));
    }
}
