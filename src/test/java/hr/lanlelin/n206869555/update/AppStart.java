/*
 * Runs one app start as a test and asserts nothing. It builds a zip holding an empty
 * resources/configuration.json and offers it as bundle 101 from a local HTTP update server. It
 * then points the app's API setting at that server and starts MainActivity. Finally it passes the
 * started services on to UpdateService and prints the WebView's last URL, the service result codes
 * and the saved preferences.
 */
package hr.lanlelin.n206869555.update;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import hr.lanlelin.n206869555.MainActivity;
import hr.lanlelin.n206869555.ShoutemApp;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.UpdateApiServer;

/**
 * The app's start under Robolectric, its host here (README: mvn -B test -Dtest=AppStart):
 * starts MainActivity against the stand-in update API holding one newer bundle,
 * hands the started intents to UpdateService and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory, so toByteArray below
        // sees a complete zip.
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("resources/configuration.json"));
            zip.write("{}".getBytes());
        }
        // Port 0 lets the system choose a free port, which getPort then reports.
        UpdateApiServer server = new UpdateApiServer(0);
        // Id 101 is above the packaged bundle's 100, and false marks the bundle as not critical.
        server.add(101, archive.toByteArray(), false);
        // Set before the activity is built, so that the start's update check is sent to this
        // server.
        ShoutemApp.config.setProperty("shoutemApi", "http://localhost:" + server.getPort() + "/api");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Web view loaded " + shadowOf(webView).getLastLoadedUrl());
        // handOn runs the UpdateService starts that Robolectric only recorded and returns the
        // codes sent back.
        System.out.println("Update service results " + StartedServices.handOn());
        System.out.println("Bundle preferences " + RuntimeEnvironment.getApplication()
                .getSharedPreferences("config.properties", Context.MODE_PRIVATE).getAll());
        // Stops the HTTP server so that its listening socket is released.
        server.stop();
    }
}
