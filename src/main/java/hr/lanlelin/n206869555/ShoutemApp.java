/*
 * Reads assets/config.properties into the static config once, when the application is created, so
 * that settings such as the API address can be read from it later. A read error is logged and
 * leaves config empty.
 */
package hr.lanlelin.n206869555;

import android.app.Application;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ShoutemApp extends Application {

    private static final String TAG = ShoutemApp.class.getName();

    // The packaged application config (assets/config.properties)
    public static Properties config;

    @Override
    public void onCreate() {
        super.onCreate();

        config = new Properties();
        try {
            InputStream input = getAssets().open("config.properties");
            config.load(input);
            input.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
