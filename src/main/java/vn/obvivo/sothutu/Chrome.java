/*
 * Serves the page's file inputs by handing the WebView callback to MainActivity and launching the
 * picker; MainActivity later delivers the picked result.
 */
package vn.obvivo.sothutu;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class Chrome extends WebChromeClient {
    public MainActivity activity;

    public Chrome(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback fileCallback, FileChooserParams fileChooserParams) {
        try {
            activity.fileCallback = fileCallback;
            activity.startActivityForResult(fileChooserParams.createIntent(), 1);
        } catch (Throwable t) {
            // If the picker cannot start, the callback is answered with null at once so the page
            // is not left waiting.
            activity.fileCallback = null;
            fileCallback.onReceiveValue(null);
        }
        return true;
    }
}
