/*
 * Stand-in for the relay module, the Wi-Fi device that SettingActivity talks to. It is not the
 * device: a plain TCP server on 127.0.0.1 port 1394 that takes the app's text commands, prints
 * each one and answers as the app expects. Run it alone with: java stubs/relaymodule/RelayModule.java
 */
package relaymodule;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelayModule extends Thread {

    public static final int PORT = 1394;

    private final ServerSocket server;
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean appClosed;
    public volatile String ip;

    public RelayModule() throws IOException {
        server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                String command = new String(buffer, 0, n);
                System.out.println("module got: " + command);
                received.add(command);
                if (command.startsWith("ip_remote:")) {
                    ip = command.split(":")[3];
                } else if (command.equals("get_devip")) {
                    String answer = "devip:" + (ip != null ? ip : server.getInetAddress().getHostAddress());
                    s.getOutputStream().write(answer.getBytes());
                }
            }
        } catch (IOException e) {
            // the connection broke
        }
        appClosed = true;
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        RelayModule module = new RelayModule();
        System.out.println("relay module stand-in listening on 127.0.0.1:" + PORT);
        module.run();
    }
}
