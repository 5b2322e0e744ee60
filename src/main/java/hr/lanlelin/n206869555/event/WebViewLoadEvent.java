/*
 * Bus event naming the URL that MainActivity's WebView should load next.
 */
package hr.lanlelin.n206869555.event;

public class WebViewLoadEvent {

    public final String url;

    public WebViewLoadEvent(String url) {
        this.url = url;
    }
}
