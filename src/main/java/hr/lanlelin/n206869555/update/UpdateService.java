/*
 * Runs update work on a background worker as an IntentService: each intent names an action,
 * carries its parameters as extras and a ResultReceiver, and each handled action reports its
 * outcome through that receiver with one of the RESULT_ codes. Checking for an update asks the API
 * for the latest version and, when its configuration id is newer or the screen density differs
 * from the stored one, downloads the bundle into the destination folder, records its path and
 * sends the version back. Unpacking extracts a zip into a folder, refusing entries that escape it,
 * then deletes or renames the archive. Rewriting replaces a regex throughout a text file in place.
 */
package hr.lanlelin.n206869555.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.shoutem.api.LatestVersion;
import com.shoutem.api.ShoutemService;

import hr.lanlelin.n206869555.ShoutemApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * IntentService queues intents and handles them one at a time on a single worker thread, so these
 * actions never overlap within this service.
 */
public class UpdateService extends IntentService {

    private static final String TAG = UpdateService.class.getName();

    /**
     * Each action selects one branch in onHandleIntent; an intent with any other action gets no
     * reply.
     */
    public static final String ACTION_CHECK_FOR_UPDATE = "com.shoutem.intent.action.CHECK_FOR_UPDATE";
    public static final String ACTION_UNPACK = "com.shoutem.intent.action.UNPACK";
    public static final String ACTION_REWRITE_CONFIGURATION_URIS = "com.shoutem.intent.action.REWRITE_CONFIGURATION_URIS";

    // This result is being returned after code check, when the update was downloaded
    public static final int RESULT_UPDATE_AVAILABLE = 1;

    // This result is being returned after code check, and the update is not available
    public static final int RESULT_UPDATE_NOT_AVAILABLE = 2;

    // This result is being returned after the update failed to download
    public static final int RESULT_UPDATE_DOWNLOAD_ERROR = 3;

    // This result is being returned after the update was unpacked successfully
    public static final int RESULT_UNPACK_SUCCESS = 4;

    // This result is being returned after the update failed to be unpacked
    public static final int RESULT_UNPACK_ERROR = 5;

    /**
     * Sent after the rewritten content was written back, echoing the request extras.
     */
    public static final int RESULT_CONFIGURATION_REWRITE_SUCCESS = 6;

    /**
     * Sent when reading or writing the file throws IOException, or when the content does not fit
     * in memory.
     */
    public static final int RESULT_CONFIGURATION_REWRITE_ERROR = 7;

    // Extras used to pass parameters to the service
    public static final String EXTRA_DESTINATION_PATH = "destination_path";
    /**
     * Path of the zip to unpack or the file to rewrite; unpack results echo it back, so a receiver
     * can tell which archive failed.
     */
    public static final String EXTRA_FILE_PATH = "file_path";
    /**
     * Defaults to false; when true the archive is deleted after unpacking and any
     * EXTRA_NAME_AFTER_UNPACK is ignored.
     */
    public static final String EXTRA_DELETE_AFTER_UNPACK = "delete_after_unpack";
    /**
     * New file name, in the archive's own folder, applied after a successful unpack; skipped when
     * null or empty.
     */
    public static final String EXTRA_NAME_AFTER_UNPACK = "name_after_unpack";
    /**
     * Passed to String.replaceAll as a Java regular expression; EXTRA_REPLACEMENT follows
     * replaceAll's rules, where '$' and '\' are special.
     */
    public static final String EXTRA_REGEX = "regex";
    public static final String EXTRA_REPLACEMENT = "replacement";

    // Extras used to return results to the app after the service execution
    public static final String EXTRA_RECEIVER = "receiver";
    /**
     * Keys of the result bundle sent with RESULT_UPDATE_AVAILABLE.
     */
    public static final String EXTRA_RESULT_LATEST_VERSION = "latestVersion";
    public static final String EXTRA_RESULT_BUNDLE = "bundle";

    /**
     * Same preferences file the caller reads; it is opened in onCreate because a Service's base
     * context is attached only after construction.
     */
    private SharedPreferences config;

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.config = getSharedPreferences("config.properties", Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Every handled branch replies through this receiver.
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        if (ACTION_CHECK_FOR_UPDATE.equals(action)) {
            try {
                // Any exception from the API call, response parsing or download ends as
                // RESULT_UPDATE_DOWNLOAD_ERROR with no result data.
                checkForUpdate(receiver, intent.getStringExtra(EXTRA_DESTINATION_PATH));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                receiver.send(RESULT_UPDATE_DOWNLOAD_ERROR, null);
            }
        } else if (ACTION_UNPACK.equals(action)) {
            // Unpack the downloaded bundle to a specified location
            String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
            String destinationPath = intent.getStringExtra(EXTRA_DESTINATION_PATH);

            try {
                // Not closed here; unpack closes it through the ZipInputStream wrapping it.
                InputStream input = new FileInputStream(filePath);

                unpack(input, destinationPath);

                boolean deleteAfterUnpack = intent.getBooleanExtra(EXTRA_DELETE_AFTER_UNPACK, false);
                String nameAfterUnpack = intent.getStringExtra(EXTRA_NAME_AFTER_UNPACK);
                File file = new File(filePath);

                // Deletion takes precedence over renaming.
                if (deleteAfterUnpack) {
                    file.delete();
                } else if (!TextUtils.isEmpty(nameAfterUnpack)) {
                    File renamed = new File(file.getParentFile(), nameAfterUnpack);
                    // The rename result is only logged; success is reported either way.
                    boolean success = file.renameTo(renamed);

                    Log.d(TAG, "File " + file + " renamed to " + renamed + " with succes=" + success);
                }

                // The request extras are sent back so the receiver knows the archive path that was
                // unpacked.
                receiver.send(RESULT_UNPACK_SUCCESS, intent.getExtras());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                // Covers a missing archive (FileNotFoundException), corrupt data and entries that
                // would land outside the destination.
                receiver.send(RESULT_UNPACK_ERROR, intent.getExtras());
            }
        } else if (ACTION_REWRITE_CONFIGURATION_URIS.equals(action)) {
            try {
                File src = new File(intent.getStringExtra(EXTRA_FILE_PATH));
                String regex = intent.getStringExtra(EXTRA_REGEX);
                String replacement = intent.getStringExtra(EXTRA_REPLACEMENT);

                rewrite(src, regex, replacement);

                receiver.send(RESULT_CONFIGURATION_REWRITE_SUCCESS, intent.getExtras());
            } catch (IOException e) {
                // Log exception
                Log.e(TAG, e.getMessage(), e);
                receiver.send(RESULT_CONFIGURATION_REWRITE_ERROR, intent.getExtras());
            } catch (OutOfMemoryError e) {
                // Log exception
                Log.e(TAG, e.getMessage(), e);
                // The whole file is held in memory as a string, so a large file can exhaust the
                // heap; that is reported as a rewrite error instead of crashing the worker.
                Crashlytics.logException(e);
                receiver.send(RESULT_CONFIGURATION_REWRITE_ERROR, intent.getExtras());
            }
        }
    }

    /**
     * Reads the file fully as UTF-8, replaces every match, then overwrites the same file. With
     * regex "\"resources/" a value "\"resources/a.png\"" becomes the replacement prefix followed
     * by a.png".
     */
    private void rewrite(File src, String regex, String replacement) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();

        InputStream input = new FileInputStream(src);
        String content;
        try {
            content = CharStreams.toString(
                    new InputStreamReader(input, Charsets.UTF_8));
        } finally {
            input.close();
        }

        content = content.replaceAll(regex, replacement);

        input = new ByteArrayInputStream(content.getBytes());
        // Opening the output truncates the file; this is safe only because reading finished and
        // its stream closed above.
        OutputStream output = new FileOutputStream(src);
        try {
            ByteStreams.copy(input, output);
        } finally {
            output.close();
        }

        Log.d(TAG, "Rewriting configuration in " + stopwatch.toString());
    }

    /**
     * Streams the response body straight into dst, replacing any existing file; an HTTP error
     * status makes getInputStream throw IOException.
     */
    private void download(String src, File dst) throws IOException {
        URL updateUrl = new URL(src);
        HttpURLConnection connection = (HttpURLConnection) updateUrl.openConnection();
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(dst)) {
            ByteStreams.copy(input, output);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Makes a synchronous Retrofit call, which is acceptable here because it runs on the service's
     * worker thread.
     */
    private LatestVersion getLatestVersion() {
        String shoutemApiUrl = ShoutemApp.config.getProperty("shoutemApi");

        // Strip a trailing '/api' from the endpoint
        if (shoutemApiUrl.endsWith("/api")) {
            shoutemApiUrl = shoutemApiUrl.substring(0, shoutemApiUrl.lastIndexOf("/api"));
        }

        // Same pattern UpdateManager uses to parse and format modificationTime, so dates
        // round-trip through preferences.
        Gson gsonObj = new GsonBuilder().setDateFormat(UpdateManager.DATE_FORMAT_RFC_822).create();
        GsonConverter gsonConverter = new GsonConverter(gsonObj);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint(shoutemApiUrl)
                .setConverter(gsonConverter)
                .build();

        long networkId = Long.parseLong(ShoutemApp.config.getProperty("networkId"));
        int apiVersion = Integer.parseInt(ShoutemApp.config.getProperty("apiVersion"));

        String screenDensity = getDensityName();
        // -1 when no bundle has been recorded yet.
        long currentConfigurationId = config.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1);

        String bundleType = getBundleType();

        ShoutemService service = restAdapter.create(ShoutemService.class);

        LatestVersion latestVersion = service.getLatestVersion(networkId, apiVersion, screenDensity,
                currentConfigurationId, bundleType);

        // Save the density to the latestVersion object so we now what we downloaded
        latestVersion.screenDensity = screenDensity;

        return latestVersion;
    }

    /**
     * A missing configuration path counts as the assets path and so yields "full".
     */
    private String getBundleType() {
        String configurationPath = this.config.getString(
                UpdateManager.CONFIGURATION_PATH,
                UpdateManager.ASSETS_CONFIGURATION_PATH
        );

        // Ask for a full bundle when running from the packaged assets, otherwise a diff bundle
        if (UpdateManager.ASSETS_CONFIGURATION_PATH.equals(configurationPath))
            return "full";
        else
            return "diff";
    }

    /**
     * Maps display density to a bucket by lower bound; for example 2.625 gives "xhdpi" and 0.75
     * gives "ldpi".
     */
    private String getDensityName() {
        float density = getResources().getDisplayMetrics().density;
        if (density >= 3.0f) {
            return "xxhdpi";
        }
        if (density >= 2.0f) {
            return "xhdpi";
        }
        if (density >= 1.5f) {
            return "hdpi";
        }
        if (density >= 1.0f) {
            return "mdpi";
        }
        return "ldpi";
    }

    private boolean isScreenDensitySameAsBundled() {
        // An empty stored value never equals a bucket name, so with no density recorded a download
        // is always triggered.
        String bundleDensity = config.getString(UpdateManager.BUNDLE_SCREEN_DENSITY, "");
        return getDensityName().equalsIgnoreCase(bundleDensity);
    }

    private boolean isUpdateAvailable(LatestVersion latestVersion) {
        long currentConfigurationId = config.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1);
        // Strictly greater: an equal id is not an update.
        return latestVersion.configurationId > currentConfigurationId;
    }

    private void checkForUpdate(ResultReceiver receiver, String destinationPath) throws IOException {
        LatestVersion latestVersion = getLatestVersion();

        boolean updateAvailable = isUpdateAvailable(latestVersion);
        boolean sameDensity = isScreenDensitySameAsBundled();
        // A density mismatch forces a download even when the configuration id is unchanged,
        // fetching assets for the current screen.
        if (updateAvailable || !sameDensity) {
            File destFile = new File(destinationPath, URLUtil.guessFileName(latestVersion.url, null, "application/octet-stream"));
            download(latestVersion.url, destFile);

            Log.d(TAG, "Bundle downloaded: " + destFile.exists() + " from " + latestVersion.url);

            // Only the path is stored here; the other bundle properties are left for the receiver
            // to write from the returned LatestVersion.
            writeBundlePathToPreferences(destFile);

            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_RESULT_LATEST_VERSION, latestVersion);
            bundle.putString(EXTRA_RESULT_BUNDLE, destFile.getAbsolutePath());

            // The bundle is not unpacked here; the receiver decides when to request that.
            receiver.send(RESULT_UPDATE_AVAILABLE, bundle);
        } else {
            receiver.send(RESULT_UPDATE_NOT_AVAILABLE, null);
        }
    }

    private void writeBundlePathToPreferences(File bundle) {
        SharedPreferences.Editor editor = config.edit();
        editor.putString(UpdateManager.BUNDLE_PATH, bundle.getAbsolutePath());
        editor.commit();
    }

    private void unpack(InputStream ins, String destinationPath) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();

        // The canonical form resolves "." and ".." (and symlinks), giving a stable prefix to
        // compare each entry against.
        String destinationRoot = new File(destinationPath, ".").getCanonicalPath();

        ZipEntry ze;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(ins));
        try {
            while ((ze = zis.getNextEntry()) != null) {
                File destFile = new File(destinationPath, ze.getName());

                // Refuse entries that would be written outside the destination directory
                String entryPath = destFile.getCanonicalPath();
                // Example: with root "/data/files", entry "../x" resolves to "/data/x" and is
                // refused; appending the separator also stops "/data/files2/x" from passing as
                // inside the root.
                if (!entryPath.equals(destinationRoot)
                        && !entryPath.startsWith(destinationRoot + File.separator)) {
                    zis.close();
                    throw new IOException("Zip entry outside of destination: " + ze.getName());
                }

                if (ze.isDirectory()) {
                    destFile.mkdirs();
                } else {
                    File dirs = destFile.getParentFile();
                    if (!dirs.exists())
                        dirs.mkdirs();

                    // Existing files at the same path are overwritten.
                    OutputStream output = new FileOutputStream(destFile);
                    try {
                        // Copies only the current entry, since the zip stream reports end of data
                        // at each entry boundary.
                        ByteStreams.copy(zis, output);
                    } finally {
                        output.close();
                    }
                    zis.closeEntry();
                }
            }
        } finally {
            zis.close();
        }

        Log.d(TAG, "Unzipping to " + destinationPath + " in " + stopwatch.toString());
    }
}
