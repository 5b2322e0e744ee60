/*
 * Checks how a MainActivity start applies a bundle recorded as downloaded. Each start records a
 * zip under id 150 in the preferences and starts the activity against a local server holding no
 * bundles. It then hands on the started services and looks at the result codes, files dir,
 * configuration path and WebView. A good bundle is unpacked, deleted, kept as bundle_archive.zip,
 * and has its configuration's resource paths rewritten to provider URIs. An unreadable one falls
 * back to an earlier bundle_archive.zip, else to the packaged configuration. Entries reaching
 * outside the files dir, and bundles without configuration.json, are refused.
 */
package hr.lanlelin.n206869555.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import hr.lanlelin.n206869555.MainActivity;
import hr.lanlelin.n206869555.ShoutemApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
public class UnpackUpdateTest {

    /**
     * Names a bundle-relative resource, whose path the rewrite is expected to turn into a provider
     * files URI.
     */
    private static final String CONFIGURATION = "{\"logo\": \"resources/logo.png\"}";

    private static final String LOGO = "logo.png's bytes";

    private static final int UNPACKED = UpdateService.RESULT_UNPACK_SUCCESS;
    private static final int UNPACK_ERROR = UpdateService.RESULT_UNPACK_ERROR;
    private static final int REWRITTEN = UpdateService.RESULT_CONFIGURATION_REWRITE_SUCCESS;
    private static final int REWRITE_ERROR = UpdateService.RESULT_CONFIGURATION_REWRITE_ERROR;
    // The check for an update that every start makes: the stand-in API holds no bundle
    private static final int NO_BUNDLE = UpdateService.RESULT_UPDATE_DOWNLOAD_ERROR;

    private final Context context = RuntimeEnvironment.getApplication();

    private final File filesDir = context.getFilesDir();

    private final SharedPreferences prefs = context.getSharedPreferences("config.properties", Context.MODE_PRIVATE);

    private UpdateApiServer server;

    private WebView webView;

    @Before
    public void startServer() throws Exception {
        server = new UpdateApiServer(0);
        ShoutemApp.config.setProperty("shoutemApi", "http://localhost:" + server.getPort() + "/api");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Records the archive as the downloaded bundle, starts the app and hands on what it starts. */
    private List<Integer> startWithDownloaded(File archive) {
        // clear() removes what earlier starts in the same test saved, so each start sees only this
        // one downloaded bundle.
        prefs.edit().clear()
                .putLong(UpdateManager.BUNDLE_CONFIGURATION_ID, 150)
                .putString(UpdateManager.BUNDLE_URL, "http://localhost/bundles/150.zip?version=5")
                .putString(UpdateManager.BUNDLE_PATH, archive.getAbsolutePath())
                .commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Child 0 of the content frame is the WebView that MainActivity set.
        webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Loading a blank page right after setup means an index page seen afterwards was loaded
        // again while the services ran.
        webView.loadUrl("about:blank");
        // Codes are collected in the order the services sent them.
        List<Integer> results = StartedServices.handOn();
        // Destroying unregisters the activity from the bus before the test's next start.
        controller.destroy();
        return results;
    }

    private File zip(String name, String... namesAndContents) throws Exception {
        File file = new File(filesDir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name and content pairs: i indexes a name and i + 1 its content, so
            // an odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(Charsets.UTF_8));
            }
        }
        return file;
    }

    private File bundle(String name) throws Exception {
        // A complete bundle: the configuration plus the logo it refers to.
        return zip(name, "resources/configuration.json", CONFIGURATION, "resources/logo.png", LOGO);
    }

    private String configurationPath() {
        return prefs.getString(UpdateManager.CONFIGURATION_PATH, null);
    }

    @Test
    public void appliesTheDownloadedBundleOnStart() throws Exception {
        File archive = bundle("150.zip");

        // Unpacking is reported before the start's update check, and the configuration rewrite
        // after it.
        assertEquals(Arrays.asList(UNPACKED, NO_BUNDLE, REWRITTEN), startWithDownloaded(archive));

        // The applied archive is deleted from the files dir.
        assertFalse(archive.exists());
        // Lists the process's open file descriptors through the Linux /proc file system and fails
        // if any still points into the files dir, which would mean a stream was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("Left open: " + fd.getCanonicalPath(),
                    fd.getCanonicalPath().startsWith(filesDir.getCanonicalPath()));
        }
        // The unpacked bundle is kept under this name, and the fallback in the next test reads it
        // from there.
        assertTrue(new File(filesDir, "bundle_archive.zip").exists());
        String logoUri = "content://hr.lanlelin.n206869555.provider/files/resources/logo.png";
        // The relative logo path in the unpacked configuration must now be the provider files URI.
        assertEquals("{\"logo\": \"" + logoUri + "\"}",
                Files.asCharSource(new File(filesDir, "resources/configuration.json"), Charsets.UTF_8).read());
        assertEquals(UpdateManager.FILES_DIR_CONFIGURATION_PATH, configurationPath());
        assertEquals("content://hr.lanlelin.n206869555.provider/assets/www/index.html",
                shadowOf(webView).getLastLoadedUrl());
        // The rewritten URI must also resolve through the provider to the unpacked logo's bytes.
        try (InputStream logo = context.getContentResolver().openInputStream(Uri.parse(logoUri))) {
            assertEquals(LOGO, new String(ByteStreams.toByteArray(logo), Charsets.UTF_8));
        }
    }

    @Test
    public void failedUnpackFallsBackToTheArchivedBundleElseToThePackagedConfiguration() throws Exception {
        // An archive that can't be read, with no archived bundle beside it
        File unreadable = new File(filesDir, "151.zip");
        // A directory with the archive's name exists but cannot be opened as a zip, so the unpack
        // fails.
        unreadable.mkdirs();
        // No rewrite code follows a failed unpack, and the packaged configuration path stays in
        // use.
        assertEquals(Arrays.asList(UNPACK_ERROR, NO_BUNDLE), startWithDownloaded(unreadable));
        assertEquals(UpdateManager.ASSETS_CONFIGURATION_PATH, configurationPath());

        // The same with the bundle unpacked before kept as bundle_archive.zip
        bundle("bundle_archive.zip");
        // After the failure, the kept bundle_archive.zip is unpacked and rewritten, reported after
        // the update check.
        assertEquals(Arrays.asList(UNPACK_ERROR, NO_BUNDLE, UNPACKED, REWRITTEN), startWithDownloaded(unreadable));
        assertEquals(UpdateManager.FILES_DIR_CONFIGURATION_PATH, configurationPath());
        // The logo comes from the kept archive, since the failed one held nothing.
        assertTrue(new File(filesDir, "resources/logo.png").exists());
    }

    @Test
    public void refusesEntriesOutsideTheFilesDirAndBundlesWithoutConfiguration() throws Exception {
        // The entry name climbs out of the files dir with .., so written as is it would land
        // beside it.
        File escaping = zip("152.zip", "../escaped.txt", "outside");
        // The whole archive is refused with an unpack error, and nothing is written outside the
        // files dir.
        assertEquals(Arrays.asList(UNPACK_ERROR, NO_BUNDLE), startWithDownloaded(escaping));
        assertFalse(new File(filesDir.getParentFile(), "escaped.txt").exists());
        assertEquals(UpdateManager.ASSETS_CONFIGURATION_PATH, configurationPath());

        // Holds no resources/configuration.json, so the unpack succeeds but the rewrite has
        // nothing to work on.
        File noConfiguration = zip("153.zip", "resources/logo.png", "logo");
        // A failed rewrite leaves the assets configuration path in place.
        assertEquals(Arrays.asList(UNPACKED, NO_BUNDLE, REWRITE_ERROR), startWithDownloaded(noConfiguration));
        assertEquals(UpdateManager.ASSETS_CONFIGURATION_PATH, configurationPath());
        // The index page is still loaded again after a failed rewrite.
        assertEquals("content://hr.lanlelin.n206869555.provider/assets/www/index.html",
                shadowOf(webView).getLastLoadedUrl());
    }
}
