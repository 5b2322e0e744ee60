package hr.lanlelin.n206869555.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.shoutem.api.LatestVersion;

import hr.lanlelin.n206869555.ShoutemApp;
import hr.lanlelin.n206869555.event.BusProvider;
import hr.lanlelin.n206869555.event.WebViewLoadEvent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Drives the bundle update flow. It is passed to UpdateService as the receiver, so every service
 * result comes back here through onReceiveResult on the given handler.
 */
public class UpdateManager extends ResultReceiver {

    private static final String TAG = UpdateManager.class.getName();

    // Name the bundle archive gets after it has been unpacked
    private static final String ARCHIVED_BUNDLE_NAME = "bundle_archive.zip";

    // Path to configuration file in assets
    public static final String ASSETS_CONFIGURATION_PATH =
            "content://hr.lanlelin.n206869555.provider/assets/www/resources/configuration.json";

    // Path to configuration file in filesDir
    public static final String FILES_DIR_CONFIGURATION_PATH =
            "content://hr.lanlelin.n206869555.provider/files/resources/configuration.json";

    // Bundle config keys
    public static final String BUNDLE_CONFIGURATION_ID = "bundle.configurationId";
    public static final String BUNDLE_URL = "bundle.url";
    public static final String BUNDLE_PATH = "bundle.path";
    public static final String BUNDLE_HASH = "bundle.hash";
    public static final String BUNDLE_CRITICAL = "bundle.critical";
    public static final String BUNDLE_SCREEN_DENSITY = "bundle.screenDensity";
    public static final String BUNDLE_MODIFICATION_TIME = "bundle.modificationTime";

    // Key used to store the path of the current configuration.json
    public static final String CONFIGURATION_PATH = "configuration_path";

    public static final String DATE_FORMAT_RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

    /**
     * Locale.US keeps the day and month names in English, so parsing and formatting work whatever
     * the device locale is.
     */
    private static final SimpleDateFormat RFC_822 =
            new SimpleDateFormat(DATE_FORMAT_RFC_822, Locale.US);

    private final Context ctx;

    private final SharedPreferences config;

    private final String filesDir;

    public UpdateManager(Handler handler, Context ctx) {
        super(handler);
        this.ctx = ctx;
        this.filesDir = ctx.getFilesDir().getAbsolutePath();
        this.config = ctx.getSharedPreferences("config.properties", Context.MODE_PRIVATE);

        // A packaged bundle that is newer than the downloaded one wins: the bundle.* preferences
        // are overwritten and the app reloads from the assets configuration.
        if (isPackagedBundleNewerThanDownloadedBundle()) {
            // Copy the packaged 'bundle.*' properties to the shared preferences
            copyBundlePropertiesToPreferences();
            restartAppWith(ASSETS_CONFIGURATION_PATH);
        }
    }

    /**
     * Reads the packaged bundle configuration from the application config
     * and stores it in shared preferences.
     */
    private void copyBundlePropertiesToPreferences() {
        LatestVersion latestVersion = new LatestVersion();

        latestVersion.configurationId = Long.parseLong(ShoutemApp.config.getProperty(
                UpdateManager.BUNDLE_CONFIGURATION_ID));
        latestVersion.url = ShoutemApp.config.getProperty(UpdateManager.BUNDLE_URL);
        latestVersion.hash = ShoutemApp.config.getProperty(UpdateManager.BUNDLE_HASH);
        latestVersion.critical = Boolean.valueOf(ShoutemApp.config.getProperty(UpdateManager.BUNDLE_CRITICAL));
        latestVersion.screenDensity = ShoutemApp.config.getProperty(UpdateManager.BUNDLE_SCREEN_DENSITY);

        // If the packaged time cannot be parsed, the other properties are still stored;
        // updateBundlePreferences then keeps whatever modification time was stored before.
        try {
            latestVersion.modificationTime =
                    RFC_822.parse(ShoutemApp.config.getProperty(UpdateManager.BUNDLE_MODIFICATION_TIME));
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        updateBundlePreferences(latestVersion);
    }

    /**
     * Checks whether packaged bundle is newer than downloaded bundle.
     *
     * @return True if packaged bundle is newer than downloaded bundle.
     */
    private boolean isPackagedBundleNewerThanDownloadedBundle() {
        int packagedApiVersion;
        // Stays -1 when the stored URL is empty or has no numeric version query parameter
        // (parseInt throws and the error is caught). Any non-negative packaged apiVersion then
        // counts as newer.
        int downloadedApiVersion = -1;
        Long packagedConfigurationId;
        Long downloadedConfigurationId;

        packagedApiVersion = Integer.parseInt(ShoutemApp.config.getProperty("apiVersion"));

        try {
            String url = config.getString(BUNDLE_URL, "");
            Uri uri = Uri.parse(url);
            String versionString = uri.getQueryParameter("version");
            downloadedApiVersion = Integer.parseInt(versionString);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        packagedConfigurationId = Long.parseLong(ShoutemApp.config.getProperty(
                UpdateManager.BUNDLE_CONFIGURATION_ID));
        // -1 means nothing has been downloaded yet, so any packaged id of 0 or more counts as
        // newer.
        downloadedConfigurationId = config.getLong(BUNDLE_CONFIGURATION_ID, -1);

        // Either condition is enough. Packaged apiVersion 3 against a stored URL with ?version=2
        // is newer, and so is packaged id 120 against stored id 118.
        return packagedApiVersion > downloadedApiVersion ||
               packagedConfigurationId.compareTo(downloadedConfigurationId) > 0;
    }

    /**
     * Restarts the app with a different configurationUri
     *
     * @param configurationPath New configurationUri
     */
    private void restartAppWith(String configurationPath) {
        // Store the new configurationUri to SharedPreferences
        SharedPreferences.Editor editor = config.edit();
        // commit() writes synchronously, so the new path is persisted before the reload event is
        // posted.
        editor.putString(CONFIGURATION_PATH, configurationPath);
        editor.commit();

        // The page is always index.html from assets; only the stored configuration path decides
        // which configuration.json it uses.
        BusProvider.getInstance().post(
                new WebViewLoadEvent("content://hr.lanlelin.n206869555.provider/assets/www/index.html"));
    }

    /**
     * Calls the UpdateService to rewrite URIs in configuration.json
     *
     * Should launch {@link hr.lanlelin.n206869555.update.UpdateService#rewrite}
     */
    private void rewriteConfigurationUris() {
        Intent intent = new Intent(ctx, UpdateService.class);
        intent.setAction(UpdateService.ACTION_REWRITE_CONFIGURATION_URIS);
        intent.putExtra(UpdateService.EXTRA_FILE_PATH,
                new File(filesDir, "/resources/configuration.json").getAbsolutePath());
        intent.putExtra(UpdateService.EXTRA_REGEX, "\"resources/");
        intent.putExtra(UpdateService.EXTRA_REPLACEMENT,
                "\"content://hr.lanlelin.n206869555.provider/files/resources/");
        intent.putExtra(UpdateService.EXTRA_RECEIVER, this);
        ctx.startService(intent);
    }

    /**
     * Overwrites every bundle.* key except bundle.path, which UpdateService writes when it
     * downloads.
     */
    private void updateBundlePreferences(LatestVersion latestVersion) {
        SharedPreferences.Editor editor = config.edit();
        editor.putLong(BUNDLE_CONFIGURATION_ID, latestVersion.configurationId);
        editor.putString(BUNDLE_URL, latestVersion.url);
        editor.putString(BUNDLE_HASH, latestVersion.hash);
        editor.putBoolean(BUNDLE_CRITICAL, latestVersion.critical);
        editor.putString(BUNDLE_SCREEN_DENSITY, latestVersion.screenDensity);

        try {
            editor.putString(BUNDLE_MODIFICATION_TIME, RFC_822.format(latestVersion.modificationTime));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Synchronous commit, so the values are on disk before the next step of the flow runs.
        editor.commit();
    }

    /**
     * Calls the UpdateService to check for the latest update from the network.
     * When the check is done (successfully or not) {@link #onReceiveResult(int, android.os.Bundle)}
     * will get called with appropriate constants defined in
     * {@link hr.lanlelin.n206869555.update.UpdateService}
     */
    public void checkForUpdate() {
        // Launch UpdateService to check if a new version is available
        Intent intent = new Intent(ctx, UpdateService.class);
        intent.setAction(UpdateService.ACTION_CHECK_FOR_UPDATE);
        intent.putExtra(UpdateService.EXTRA_DESTINATION_PATH, filesDir);
        intent.putExtra(UpdateService.EXTRA_RECEIVER, this);
        ctx.startService(intent);
    }

    public File getUpdate() {
        String path = config.getString(UpdateManager.BUNDLE_PATH, "");
        return new File(path);
    }

    /**
     * Returns true if local version of bundle is downloaded.
     */
    public boolean isUpdateDownloaded() {
        return getUpdate().exists();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // Results that are not handled here, such as not available and download error, are
        // ignored. Their resultData may be null.
        if (resultCode == UpdateService.RESULT_UPDATE_AVAILABLE) {

            // Update is downloaded. Write bundle properties to the shared preferences.
            LatestVersion latestVersion =
                    (LatestVersion) resultData.getSerializable(UpdateService.EXTRA_RESULT_LATEST_VERSION);
            // This only records the version. Unpacking starts separately through unpackUpdate.
            updateBundlePreferences(latestVersion);

        } else if (resultCode == UpdateService.RESULT_UNPACK_SUCCESS) {

            // The update bundle has been unpacked successfully
            rewriteConfigurationUris();

        } else if (resultCode == UpdateService.RESULT_UNPACK_ERROR) {

            // Unpacking failed; fall back to the archived bundle if it is a different file
            String filePath = resultData.getString(UpdateService.EXTRA_FILE_PATH);
            // A successful unpack renames its source to this name, so this is the last bundle that
            // unpacked correctly.
            File archivedBundle = new File(filesDir, ARCHIVED_BUNDLE_NAME);

            // The archive is not retried if it is the file that just failed, which prevents an
            // endless unpack loop. In that case, or when no archive exists, the app falls back to
            // the packaged assets.
            if (!archivedBundle.getAbsolutePath().equals(filePath) && archivedBundle.exists()) {
                unpackUpdate(archivedBundle);
            } else {
                restartAppWith(UpdateManager.ASSETS_CONFIGURATION_PATH);
            }
        } else if (resultCode == UpdateService.RESULT_CONFIGURATION_REWRITE_SUCCESS) {
            // The configuration was unpacked and rewritten, so the app now runs from filesDir.
            restartAppWith(UpdateManager.FILES_DIR_CONFIGURATION_PATH);
        } else if (resultCode == UpdateService.RESULT_CONFIGURATION_REWRITE_ERROR) {
            restartAppWith(UpdateManager.ASSETS_CONFIGURATION_PATH);
        }
    }

    /**
     * Unpacks the update archive and renames it afterwards.
     *
     * Should launch {@link hr.lanlelin.n206869555.update.UpdateService#unpack}
     *
     * @param src The zip file
     */
    public void unpackUpdate(File src) {
        Intent intent = new Intent(ctx, UpdateService.class);
        intent.setAction(UpdateService.ACTION_UNPACK);
        intent.putExtra(UpdateService.EXTRA_FILE_PATH, src.getAbsolutePath());
        intent.putExtra(UpdateService.EXTRA_DESTINATION_PATH, filesDir);
        // Keeps the source after unpacking under ARCHIVED_BUNDLE_NAME in its own directory, as the
        // fallback for a later unpack error.
        intent.putExtra(UpdateService.EXTRA_NAME_AFTER_UNPACK, ARCHIVED_BUNDLE_NAME);
        intent.putExtra(UpdateService.EXTRA_RECEIVER, this);
        ctx.startService(intent);
    }
}
