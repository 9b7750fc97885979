/*
 * Checks a local server that streams cached blocks as chunked HTTP over a plain TCP socket.
 * `serve` fills the shared cache with blocks 100..150, finds a free port, and starts the server;
 * `tearDown` stops it after each test. The helpers send one raw ASCII request and read the status
 * line and headers byte by byte, so any body stays unread in the stream. The tests cover refused
 * requests, a GET that starts at the safe start, a second player that is turned away, a stream
 * with no safe start, and a start that fails on a busy port and later succeeds.
 */
package android.os.enginep2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(EngineTestRunner.class)
public class LocalBlockTcpServerTest {

    private final BlockBufferPool pool = new BlockBufferPool(60, EngineSetup.DEFAULT_BLOCK_SIZE);
    private final BlockCache cache = new BlockCache(60, pool);
    private LocalBlockTcpServer server;
    private int port;

    /** Blocks 100..150, each marked with its id; keyBlock holds the random-access point. */
    private void serve(int keyBlock) throws IOException {
        for (int id = 100; id <= 150; id++) {
            // Only the block whose id equals `keyBlock` gets 3. Since ids start at 100,
            // `serve(-1)` builds a run with no key block at all.
            Block block = BlocksTest.tsBlock(pool, id == keyBlock ? 3 : -1);
            // Byte 2 carries the id so a reader can tell which block it got. The cast wraps ids
            // above 127, so (byte) 150 is -106, and only ids up to 127 compare directly as ints.
            block.data[2] = (byte) id;
            cache.put(id, block);
        }
        // Binding port 0 lets the system pick a free port, and closing the socket releases it for
        // the server to bind next.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new LocalBlockTcpServer(port, cache, new BlockMetaIndex());
        server.start();
    }

    @After
    public void tearDown() {
        // `server` stays null when a test fails before `serve` or before it creates a server.
        if (server != null) server.stop();
    }

    private Socket open(String request) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** The status line and headers. */
    private static String head(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // Reading one byte at a time stops right after the blank line, so the body bytes are left
        // in the stream. At end of stream the loop breaks and returns whatever head it has.
        while (!text.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) break;
            text.append((char) c);
        }
        return text.toString();
    }

    private String answer(String request) throws IOException {
        try (Socket socket = open(request)) {
            String head = head(socket.getInputStream());
            // `readAllBytes` returns only when the server closes the connection, so `answer` suits
            // only responses that end the connection.
            return head + new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void streamsFromTheSafeStartAndRefusesOtherRequests() throws Exception {
        serve(115);

        assertTrue(answer("nonsense\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
        assertTrue(answer("GET /other HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(answer("POST /mpegts_live HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405 Method Not Allowed"));
        // The query string must not affect path matching. The head ending in a blank line shows
        // that HEAD sends no body after the headers.
        String head = answer("HEAD /mpegts_live?x=1 HTTP/1.1\r\n\r\n");
        assertTrue(head.startsWith("HTTP/1.1 200 OK"));
        assertTrue(head.contains("Transfer-Encoding: chunked"));
        assertTrue(head.endsWith("\r\n\r\n"));

        try (Socket player = open("GET /mpegts_live HTTP/1.1\r\n\r\n")) {
            DataInputStream in = new DataInputStream(player.getInputStream());
            assertTrue(head(in).contains("Content-Type: video/MP2T"));
            StringBuilder size = new StringBuilder();
            // The chunk-size line is hex digits up to the CR. A size equal to `DEFAULT_BLOCK_SIZE`
            // means each chunk carries exactly one block.
            for (int c = in.read(); c != '\r'; c = in.read()) size.append((char) c);
            assertEquals(EngineSetup.DEFAULT_BLOCK_SIZE, Integer.parseInt(size.toString(), 16));
            // Skips the LF after the size line's CR so that `readFully` starts on the chunk data.
            in.read();
            byte[] first = new byte[EngineSetup.DEFAULT_BLOCK_SIZE];
            in.readFully(first);
            // The stream begins `SAFE_START_PREROLL_BLOCKS` blocks before key block 115, so with a
            // preroll of p the first block is 115 - p.
            assertEquals(115 - EngineSetup.SAFE_START_PREROLL_BLOCKS, first[2]);

            // The first player is still connected here. A second GET must wait at least 2 s and
            // then get 503.
            long asked = System.currentTimeMillis();
            assertTrue(answer("GET /mpegts_live HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 503 Service Unavailable"));
            assertTrue(System.currentTimeMillis() - asked >= 2_000);
        }
    }

    @Test
    public void answersUnavailableWhenNoSafeStartAppears() throws Exception {
        // With no key block there is no safe start. The GET must wait at least 5 s and then answer
        // 503 with the body "No safe start".
        serve(-1);

        long asked = System.currentTimeMillis();
        String answer = answer("GET /mpegts_live HTTP/1.1\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 503 Service Unavailable"));
        assertTrue(answer.endsWith("No safe start"));
        assertTrue(System.currentTimeMillis() - asked >= 5_000);
    }

    @Test
    public void aStartOnABusyPortFailsAndALaterStartServes() throws Exception {
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = busy.getLocalPort();
            server = new LocalBlockTcpServer(port, cache, new BlockMetaIndex());
            try {
                server.start();
                fail("the port is in use");
            } catch (IOException expected) {
                // the port is busy
            }
        }
        // The same server object, started again once the port is free, must bind and answer. A
        // failed start therefore leaves it able to start later.
        server.start();
        assertTrue(answer("GET /other HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
    }
}
