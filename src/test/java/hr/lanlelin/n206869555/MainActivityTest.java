/*
 * Checks under Robolectric how a MainActivity start treats the packaged bundle. With empty
 * preferences, the packaged bundle's values are saved and the WebView shows the packaged index
 * page. Preferences that already name a higher configuration id are kept, and no configuration
 * path is written. The helpers read the same config.properties preferences file the app writes,
 * and the WebView that MainActivity set as its content view.
 */
package hr.lanlelin.n206869555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import hr.lanlelin.n206869555.update.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String INDEX = "content://hr.lanlelin.n206869555.provider/assets/www/index.html";

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config.properties", Context.MODE_PRIVATE);
    }

    static WebView webView(MainActivity activity) {
        // setContentView puts the WebView into the android.R.id.content frame as its only child,
        // so child 0 is the WebView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void adoptsThePackagedBundleOnlyWhenItIsNewer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        SharedPreferences prefs = preferences();
        // After the first start the packaged bundle's id 100, url, density, modification time and
        // the assets configuration path are expected in the preferences.
        assertEquals(100L, prefs.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1));
        assertEquals("http://localhost:8080/bundles/100.zip?version=5", prefs.getString(UpdateManager.BUNDLE_URL, null));
        assertEquals("mdpi", prefs.getString(UpdateManager.BUNDLE_SCREEN_DENSITY, null));
        assertEquals("Sat, 12 Dec 2026 07:00:00 +0000", prefs.getString(UpdateManager.BUNDLE_MODIFICATION_TIME, null));
        assertEquals(UpdateManager.ASSETS_CONFIGURATION_PATH, prefs.getString(UpdateManager.CONFIGURATION_PATH, null));
        assertEquals(INDEX, shadowOf(webView(controller.get())).getLastLoadedUrl());
        // Destroying unregisters this activity from the bus before the second activity starts.
        controller.destroy();

        // clear() drops everything the first start saved, so only id 200 and its url remain; 200
        // is above the packaged 100.
        prefs.edit().clear()
                .putLong(UpdateManager.BUNDLE_CONFIGURATION_ID, 200)
                .putString(UpdateManager.BUNDLE_URL, "http://localhost/bundles/200.zip?version=5")
                .commit();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();

        assertEquals(200L, prefs.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1));
        // With a higher id already on record, the start must not write a configuration path.
        assertNull(prefs.getString(UpdateManager.CONFIGURATION_PATH, null));
    }
}
