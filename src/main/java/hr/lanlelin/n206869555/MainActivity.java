/*
 * Shows the app in a full-screen WebView. It first loads the packaged index page through the
 * content provider. It then has UpdateManager unpack a bundle already recorded as downloaded and
 * check for a newer one. It reloads the WebView whenever a WebViewLoadEvent arrives on the shared
 * bus, where it stays registered from onCreate to onDestroy.
 */
package hr.lanlelin.n206869555;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.squareup.otto.Subscribe;

import hr.lanlelin.n206869555.event.BusProvider;
import hr.lanlelin.n206869555.event.WebViewLoadEvent;
import hr.lanlelin.n206869555.update.UpdateManager;

public class MainActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        // Register before the UpdateManager is created: its constructor may post a load event
        BusProvider.getInstance().register(this);

        webView.loadUrl("content://hr.lanlelin.n206869555.provider/assets/www/index.html");

        UpdateManager updateManager = new UpdateManager(new Handler(), this);
        // A downloaded bundle is unpacked before the new check starts, so the check runs against
        // the bundle just applied.
        if (updateManager.isUpdateDownloaded()) {
            updateManager.unpackUpdate(updateManager.getUpdate());
        }
        updateManager.checkForUpdate();
    }

    @Subscribe
    public void onWebViewLoad(WebViewLoadEvent event) {
        webView.loadUrl(event.url);
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }
}
