/*
 * Reads a connected socket on its own thread and posts each chunk it receives to
 * SettingActivity.UIupdater, while write sends bytes out through the same socket on the caller's
 * thread.
 */
package ir.norlarel.ipremote5;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CommsThreadStng extends Thread {

    private final Socket socket;

    public CommsThreadStng(Socket sock) {
        socket = sock;
    }

    public void run() {
        try {
            InputStream inputStream = socket.getInputStream();
            while (true) {
                // A fresh buffer is needed on each pass because the posted message keeps this
                // array, and the handler reads it later.
                byte[] buffer = new byte[1024];
                int bytes = inputStream.read(buffer);
                // read returns -1 once the peer closes the stream; an IOException ends the loop
                // through the catch instead.
                if (bytes < 0) {
                    break;
                }
                SettingActivity.UIupdater.obtainMessage(0, bytes, -1, buffer).sendToTarget();
            }
        } catch (IOException e) {
            Log.d("Sockets", "read:" + e);
        }
    }

    public void write(byte[] bytes) {
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(bytes);
        } catch (IOException e) {
            Log.d("Sockets", "write:" + e);
        }
    }
}
