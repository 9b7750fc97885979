/*
 * Checks that TcpPeerServer, started on port 0, binds a free port and answers each chunk a peer
 * writes with one zero byte. On stop it reports port 0 and frees the port.
 */
package android.os.enginep2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.Socket;

@RunWith(EngineTestRunner.class)
public class TcpPeerServerTest {

    @Test
    public void acknowledgesEachChunkWithAZeroByteUntilStopped() throws Exception {
        TcpPeerServer server = new TcpPeerServer();
        int port = server.start(0);
        assertTrue(port > 0);
        // A second start while running returns the same port rather than binding another one.
        assertEquals(port, server.start(0));

        try (Socket peer = new Socket("127.0.0.1", port)) {
            InputStream in = peer.getInputStream();
            for (String chunk : new String[] {"bloco-1", "bloco-2"}) {
                peer.getOutputStream().write(chunk.getBytes());
                peer.getOutputStream().flush();
                assertEquals(0, in.read());
            }
        }

        server.stop();
        assertEquals(0, server.getPort());
        TestHost.assertPortFreed(port);
    }
}
