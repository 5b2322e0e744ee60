/*
 * Reads provider URIs through the ContentResolver under Robolectric. It checks that a packaged
 * asset and a file written to the files dir come back with their contents. Missing ones of either
 * kind must raise FileNotFoundException.
 */
package hr.lanlelin.n206869555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContentProviderTest {

    private static final String PROVIDER = "content://hr.lanlelin.n206869555.provider/";

    private final Context context = RuntimeEnvironment.getApplication();

    private String read(String uri) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // openInputStream reaches the provider through openAssetFile for both kinds of URI, and
        // the stream is closed before the text is returned.
        try (InputStream input = resolver.openInputStream(Uri.parse(PROVIDER + uri))) {
            return new String(ByteStreams.toByteArray(input), Charsets.UTF_8);
        }
    }

    @Test
    public void servesPackagedAssetsAndFilesAndRefusesMissingOnes() throws Exception {
        // Only the opening of the packaged page is compared, so the check does not depend on the
        // rest of its content.
        assertTrue(read("assets/www/index.html").startsWith("<!DOCTYPE html>"));

        File logo = new File(context.getFilesDir(), "resources/logo.png");
        // The resources folder has to exist before the write, because Files.write does not create
        // parent directories.
        logo.getParentFile().mkdirs();
        Files.write("logo".getBytes(Charsets.UTF_8), logo);
        assertEquals("logo", read("files/resources/logo.png"));

        assertThrows(FileNotFoundException.class, () -> read("assets/www/missing.html"));
        assertThrows(FileNotFoundException.class, () -> read("files/missing.png"));
    }
}
