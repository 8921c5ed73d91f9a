/*
 * Robolectric tests that start the app's launcher activity from the manifest and check its WebView
 * setup, the JavaScript bridge's Bluetooth listing and sending, and the file chooser round trip.
 * Two shadows supply platform pieces Robolectric lacks: an insecure RFCOMM socket whose output
 * sink can be closed in advance, and FileChooserParams.parseResult. launch() builds a fresh
 * activity for each test and pulls out the WebView and the "AndroidBridge" object, which the tests
 * call directly. The shadow's static fields persist across tests, so a test that sets dropped must
 * reset it.
 */
package vn.obvivo.sothutu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.*;
import android.webkit.WebChromeClient.FileChooserParams;
import java.io.*;
import java.net.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** One test a job, through MainActivity started from the manifest's launch intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.InsecureRfcomm.class, AppTest.ParseResult.class})
public class AppTest {
    /** Stands in for the insecure RFCOMM socket, which Robolectric does not shadow: a new one each call. */
    @Implements(BluetoothDevice.class)
    public static class InsecureRfcomm extends ShadowBluetoothDevice {
        /**
         * Last socket handed out, which sendOverBluetooth reads back to inspect the bytes written
         * and the connection state.
         */
        static BluetoothSocket socket;
        /**
         * When true, the sink is closed before the socket is returned, so the bridge's write fails
         * with "Pipe closed".
         */
        static boolean dropped;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            socket = Shadow.newInstanceOf(BluetoothSocket.class);
            if (dropped) shadowOf(socket).getOutputStreamSink().close();
            return socket;
        }
    }

    /** Stands in for the WebView provider's parseResult, which Robolectric lacks. */
    @Implements(FileChooserParams.class)
    public static class ParseResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent intent) {
            // On RESULT_OK the page gets a one-element array holding the result intent's data URI;
            // any other code, such as a cancel, gives null.
            return resultCode == Activity.RESULT_OK ? new Uri[] {intent.getData()} : null;
        }
    }

    MainActivity activity;
    WebView webView;
    Bridge bridge;

    @Before
    public void launch() throws Exception {
        // The launch intent's component, not a fixed class, picks the activity, so the cast below
        // fails if the manifest stops launching MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("vn.obvivo.sothutu");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // Expects the WebView to be the first child of the content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Null if the activity registered no interface under this name, which start() asserts
        // against.
        bridge = (Bridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    @Test
    public void start() throws IOException {
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getAllowFileAccess());
        assertNotNull(bridge);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof Chrome);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // Throws IOException, failing the test, if index.html is not bundled as an asset.
        activity.getAssets().open("index.html").close();
    }

    BluetoothDevice device(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((ShadowBluetoothDevice) shadowOf(device)).setName(name);
        return device;
    }

    @Test
    public void bt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(List.of(
                device("A", "00:11:22:33:44:55"), device("B", "66:77:88:99:AA:BB"))));
        // One "name|address" line per bonded device, each ending in a newline, in the set's
        // insertion order.
        assertEquals("A|00:11:22:33:44:55\nB|66:77:88:99:AA:BB\n", bridge.bt());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported the listing is an empty string, not an error.
        assertEquals("", bridge.bt());
    }

    @Test
    public void sendOverBluetooth() throws IOException {
        // send returns "OK" on success and otherwise the caught exception's toString; here the
        // sink must hold the decoded payload "ABC".
        assertEquals("OK", bridge.send("bt", null, 0, "00:11:22:33:44:55", "QUJD"));
        InputStream sink = shadowOf(InsecureRfcomm.socket).getOutputStreamSink();
        assertEquals("ABC", new String(sink.readNBytes(sink.available())));
        InsecureRfcomm.dropped = true;
        assertEquals("java.io.IOException: Pipe closed", bridge.send("bt", null, 0, "00:11:22:33:44:55", "QUJD"));
        InsecureRfcomm.dropped = false;
        // After the failed write the socket must not be left connected.
        assertFalse(InsecureRfcomm.socket.isConnected());
        assertEquals("java.lang.IllegalArgumentException: bad is not a valid Bluetooth address",
                bridge.send("bt", null, 0, "bad", "QUJD"));
    }

    @Test
    public void sendOverTheNetwork() throws IOException {
        int port;
        // Port 0 takes a free port; the backlog of one lets send connect and finish writing before
        // accept is called.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = printer.getLocalPort();
            assertEquals("OK", bridge.send("net", "127.0.0.1", port, null, "QUJD"));
            try (Socket printed = printer.accept()) {
                assertEquals("ABC", new String(printed.getInputStream().readAllBytes()));
            }
        }
        // Once the server is closed the same port refuses, and the error text is passed back.
        assertEquals("java.net.ConnectException: Connection refused", bridge.send("net", "127.0.0.1", port, null, "QUJD"));
        // The base-64 error appears even though the port is closed, so the payload is decoded
        // before any connection is tried.
        assertEquals("java.lang.IllegalArgumentException: bad base-64", bridge.send("net", "127.0.0.1", port, null, "QUJD="));
    }

    @Test
    public void pickAFile() {
        FileChooserParams params = new FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        chrome.onShowFileChooser(webView, page, params);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser must be started with request code 1.
        assertEquals(1, picker.requestCode);
        Uri picked = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A repeated result must not reach the page twice, since the activity clears fileCallback
        // after the first.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
        assertNull(activity.fileCallback);

        // With no activity able to handle the picker intent, startActivityForResult fails and the
        // chooser answers the page with null at once.
        shadowOf(activity.getApplication()).checkActivities(true);
        chrome.onShowFileChooser(webView, page, params);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }
}
