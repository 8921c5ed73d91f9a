/*
 * Exposes two JavaScript-callable methods to the page in the WebView: one lists bonded Bluetooth
 * devices, and the other writes a base64 payload as raw bytes to a printer over Bluetooth RFCOMM
 * or TCP. Neither method throws to the page. bt returns an empty string on failure, and send
 * returns the exception text.
 */
package vn.obvivo.sothutu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

public class Bridge {
    // liệt kê thiết bị bluetooth đã ghép nối, mỗi dòng dạng "tên|địa chỉ"
    @JavascriptInterface
    public String bt() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // Only bonded devices are listed. Every line, the last one included, ends with a
                // newline, and an empty set gives an empty string.
                StringBuilder result = new StringBuilder();
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    result.append(device.getName()).append("|").append(device.getAddress()).append("\n");
                }
                return result.toString();
            }
        } catch (Throwable t) {}
        // Reached when there is no adapter or a call throws, so the page sees the same result as
        // having no paired devices.
        return "";
    }

    // gửi dữ liệu thô tới máy in
    // type = "bt" là bluetooth, còn lại là mạng; dữ liệu truyền dưới dạng chuỗi mã hoá base64
    @JavascriptInterface
    public String send(String type, String host, int port, String address, String payload) {
        try {
            // giải mã chuỗi mã hoá base64 thành mảng các byte
            byte[] data = Base64.decode(payload, Base64.DEFAULT);
            // Any other type, null included, takes the TCP branch, which uses only host and port;
            // the Bluetooth branch uses only address.
            if ("bt".equals(type)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = adapter.getRemoteDevice(address);
                BluetoothSocket bs = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                try {
                    bs.connect();
                    OutputStream os = bs.getOutputStream();
                    os.write(data);
                    // The sleep after this flush grows with payload size: 800 bytes wait 800/8 + 1500
                    // = 1600 ms before closing.
                    os.flush();
                    // chờ theo độ dài dữ liệu trước khi đóng kết nối
                    Thread.sleep(data.length / 8 + 1500);
                } finally {
                    // đóng kênh kết nối
                    bs.close();
                }
            } else {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), 5000);
                    OutputStream os = socket.getOutputStream();
                    os.write(data);
                    os.flush();
                    // Unlike the Bluetooth branch, this pause is a fixed 300 ms; the connect above
                    // gives up after 5000 ms.
                    Thread.sleep(300);
                } finally {
                    socket.close();
                }
            }
            // trả về "OK" khi thành công, ngược lại trả về mô tả lỗi
            return "OK";
        } catch (Throwable t) {
            // A bad base64 payload, a missing adapter or a refused connection all land here as the
            // exception's class name and message.
            return t.toString();
        }
    }
}
