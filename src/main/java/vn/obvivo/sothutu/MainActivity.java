/*
 * Hosts a screen-on WebView that loads the bundled index.html, gives it the Bridge object as
 * AndroidBridge for printing, and installs Chrome for file inputs. The public fileCallback field
 * is the hand-off between Chrome.onShowFileChooser, which stores it, and onActivityResult, which
 * answers and clears it.
 */
package vn.obvivo.sothutu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity {
    public ValueCallback fileCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is not checked; any result goes to the stored callback, which is then
        // cleared so it is answered only once.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            fileCallback = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // giữ màn hình luôn sáng
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Bắt đầu khởi tạo khung hiển thị Web View
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        // nối dây cầu cho html có thể gọi mã Java để liệt kê thiết bị và gửi dữ liệu in
        webView.addJavascriptInterface(new Bridge(), "AndroidBridge");

        // hỗ trợ chọn file từ trang web
        webView.setWebChromeClient(new Chrome(this));

        // đem Web View ra điện thoại
        setContentView(webView);

        // Loaded last, after the bridge and chrome client are set, so scripts on the page can call
        // AndroidBridge from the start.
        webView.loadUrl("file:///android_asset/index.html");
    }
}
