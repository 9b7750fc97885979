/*
 * Runs a TCP listener that accepts connections on a background thread and serves each client on
 * its own pooled thread. It answers every read with one zero byte until the peer closes, a
 * 15-second read timeout fires, or the server stops. start and stop are synchronized and share the
 * running flag, the socket and the port with the worker threads.
 */
package android.os.enginep2p;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpPeerServer {

    private static final String TAG = "TCP_PEER_SERVER";

    private ServerSocket serverSocket;
    private volatile boolean running = false;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private int port;

    public synchronized int start(int requestedPort) throws Exception {
        // Calling start while already running ignores requestedPort and returns the bound port. A
        // requestedPort of 0 lets the system pick a free port, which getLocalPort then reports.
        if (running) return port;

        serverSocket = new ServerSocket(requestedPort);
        port = serverSocket.getLocalPort();
        running = true;

        Log.d(TAG, "TCP listener aberto na porta=" + port);

        executor.execute(() -> {
            while (running && serverSocket != null && !serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    Log.d(TAG, "Cliente conectado: " + client.getRemoteSocketAddress());
                    executor.execute(() -> handleClient(client));
                } catch (Exception e) {
                    // stop closes the socket, which makes accept throw. Because running is already
                    // false at that point, this exit is not logged as an error.
                    if (running) Log.e(TAG, "Erro accept TCP", e);
                }
            }
        });

        return port;
    }

    private void handleClient(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            // A client that stays silent for 15 s makes read throw a timeout, which ends the loop
            // through the catch and closes the socket.
            socket.setSoTimeout(15000);

            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            byte[] buffer = new byte[4096];

            // Acknowledge every received chunk with a single zero byte.
            while (running && !socket.isClosed()) {
                int read = in.read(buffer);
                if (read < 0) break;

                Log.d(TAG, "Recebido TCP bytes=" + read);
                out.write(new byte[] { 0x00 });
                out.flush();
            }

        } catch (Exception e) {
            Log.e(TAG, "Erro cliente TCP", e);
        } finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    public synchronized void stop() {
        running = false;

        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {}

        serverSocket = null;
        // getPort returns 0 after stop until the next successful start.
        port = 0;

        Log.d(TAG, "TCP listener parado");
    }

    public int getPort() {
        return port;
    }
}
