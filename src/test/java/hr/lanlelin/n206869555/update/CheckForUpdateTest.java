/*
 * Checks the update check that each MainActivity start makes against a local HTTP update server. A
 * bundle with a higher id than the packaged one is downloaded, and its path, id, url, hash,
 * critical flag and time are saved. The packaged id itself, or no answer at all, leaves the
 * preferences as they were. Each test starts the server on a free port and points the API setting
 * at it. After each test the activity is destroyed and the server stopped, so every test must
 * assign controller.
 */
package hr.lanlelin.n206869555.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import hr.lanlelin.n206869555.MainActivity;
import hr.lanlelin.n206869555.ShoutemApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.UpdateApiServer;

@RunWith(RobolectricTestRunner.class)
public class CheckForUpdateTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("config.properties", Context.MODE_PRIVATE);

    private UpdateApiServer server;

    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new UpdateApiServer(0);
        ShoutemApp.config.setProperty("shoutemApi", "http://localhost:" + server.getPort() + "/api");
    }

    @After
    public void stop() {
        // controller is set by each test; a test that never starts the activity would make this
        // throw NullPointerException.
        controller.destroy();
        server.stop();
    }

    @Test
    public void downloadsANewerBundleFromTheApiOnStart() throws Exception {
        byte[] archive = "a newer bundle".getBytes();
        // Truncated to whole seconds because the saved RFC 822 time has no milliseconds, so 12345
        // ms becomes 12000 ms and the lower bound cannot exceed the saved time.
        Date added = new Date(System.currentTimeMillis() / 1000 * 1000);
        // Id 150 is above the packaged 100, and true marks the bundle critical.
        server.add(150, archive, true);

        controller = Robolectric.buildActivity(MainActivity.class).setup();

        // One service start is expected, and it reports that an update is available.
        assertEquals(Arrays.asList(UpdateService.RESULT_UPDATE_AVAILABLE), StartedServices.handOn());
        // BUNDLE_PATH names the saved download, whose bytes must equal the archive the server
        // holds.
        assertArrayEquals(archive, Files.toByteArray(new File(prefs.getString(UpdateManager.BUNDLE_PATH, ""))));
        assertEquals(150L, prefs.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1));
        // version=5 is the apiVersion the app sent, which the server echoes into the url.
        assertEquals("http://localhost:" + server.getPort() + "/bundles/150.zip?version=5",
                prefs.getString(UpdateManager.BUNDLE_URL, null));
        // The saved hash must be the SHA-256 hex of the archive, worked out the same way the
        // server does.
        assertEquals(Hashing.sha256().hashBytes(archive).toString(), prefs.getString(UpdateManager.BUNDLE_HASH, null));
        assertEquals(true, prefs.getBoolean(UpdateManager.BUNDLE_CRITICAL, false));
        Date modified = new SimpleDateFormat(UpdateManager.DATE_FORMAT_RFC_822, Locale.US)
                .parse(prefs.getString(UpdateManager.BUNDLE_MODIFICATION_TIME, null));
        // The server stamps the bundle when it is added, so the saved time must lie between the
        // truncated moment before add and now.
        assertTrue(!modified.before(added) && !modified.after(new Date()));
    }

    @Test
    public void sameBundleOrNoAnswerLeavesThePreferences() {
        // Id 100 equals the packaged bundle's id, so nothing newer is offered.
        server.add(100, "the packaged bundle".getBytes(), false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Snapshot of what this start saved from the packaged bundle, used as the baseline for
        // both checks below.
        Map<String, ?> adopted = prefs.getAll();

        assertEquals(Arrays.asList(UpdateService.RESULT_UPDATE_NOT_AVAILABLE), StartedServices.handOn());
        assertEquals(adopted, prefs.getAll());

        // With the server stopped, the next start's request fails; this must be reported as a
        // download error and change nothing.
        server.stop();
        controller.destroy();
        // The reassigned controller is the one that stop() destroys after the test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList(UpdateService.RESULT_UPDATE_DOWNLOAD_ERROR), StartedServices.handOn());
        assertEquals(adopted, prefs.getAll());
    }
}
