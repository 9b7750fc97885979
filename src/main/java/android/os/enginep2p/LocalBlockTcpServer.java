/*
 * Serves cached blocks to a local player as one HTTP chunked MPEG-TS response on the loopback
 * address. start binds the listening socket and runs a daemon accept thread; each accepted
 * connection gets its own daemon thread running handleClient. handleClient parses the request,
 * claims the single streamer slot guarded by streamLock, and picks a start block a few blocks
 * before a key block that metaIndex reports. It then loops, writing each cached block as one
 * chunk, following the cache's first/last window, sleeping on gaps or near the newest block, and
 * pacing writes per second. stop clears running, closes the server socket and resets the slot, and
 * client loops end at their next check of running.
 */
package android.os.enginep2p;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each successful start creates a new listening socket, so one instance can be started again after
 * stop, always on the same port.
 */
public final class LocalBlockTcpServer {

    private static final String TAG = "LOCAL_BLOCK_TCP";
    private static final String HOST = "127.0.0.1";
    private static final String ROUTE_MPEGTS = "/mpegts_live";
    private static final String MIME_TS = "video/MP2T";
    private static final boolean USE_CHUNKED_TRANSFER = true;

    private static final int SOCKET_BACKLOG = 10;

    private static final int SOCKET_BUFFER_SIZE = EngineSetup.SOCKET_BUFFER_SIZE;

    private static final int MISSING_BLOCK_SLEEP_MS = 10;
    /**
     * Delay between start-block searches; against the 5000 ms timeout below this gives roughly 60
     * attempts before waitForSafeStart gives up.
     */
    private static final int NO_SAFE_START_SLEEP_MS = 80;
    private static final long SAFE_START_WAIT_TIMEOUT_MS = 5000L;

    /**
     * Offsets from the cache's first block that bound the key-block search, e.g. first=100,
     * last=200 searches 108..140; last=120 searches 108..120; last=105 finds nothing because 108 >
     * 105.
     */
    private static final int START_SEARCH_FROM_OFFSET = 8;
    private static final int START_SEARCH_TO_OFFSET = 40;

    private static final int LOCAL_MAX_BLOCKS_PER_SECOND =
            EngineSetup.LOCAL_MAX_BLOCKS_PER_SECOND;

    private static final long LOCAL_MIN_BLOCK_INTERVAL_MS =
            EngineSetup.LOCAL_MIN_BLOCK_INTERVAL_MS;

    private static final long STATUS_INTERVAL_MS = 3000L;
    private static final long STALL_LOG_INTERVAL_MS = 1000L;
    /**
     * Bounds only the header read; a client that connects and sends nothing makes readHttpRequest
     * throw a SocketTimeoutException after 5 s.
     */
    private static final int REQUEST_READ_TIMEOUT_MS = 5000;
    /**
     * A zero timeout means reads never time out once streaming has begun.
     */
    private static final int STREAM_SOCKET_TIMEOUT_MS = 0;

    private final int port;
    private final BlockCache cache;
    private final BlockMetaIndex metaIndex;

    /**
     * streamerActive and activeStreamerId are written only while holding this lock; they are
     * volatile so log lines that read them without the lock still see recent values. An id of -1
     * means no holder.
     */
    private final Object streamLock = new Object();
    private volatile boolean streamerActive = false;
    private volatile int activeStreamerId = -1;

    private static final int SAFE_START_PREROLL_BLOCKS =
            EngineSetup.SAFE_START_PREROLL_BLOCKS;

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running = false;

    /**
     * activeSessions counts live client threads; totalSessions only grows and supplies session ids
     * starting at 1.
     */
    private final AtomicInteger activeSessions = new AtomicInteger(0);
    private final AtomicInteger totalSessions = new AtomicInteger(0);

    public LocalBlockTcpServer(int port, BlockCache cache, BlockMetaIndex metaIndex) {
        this.port = port;
        this.cache = cache;
        this.metaIndex = metaIndex;
    }

    public String getStreamUrl() {
        return "http://" + HOST + ":" + port + ROUTE_MPEGTS;
    }

    public synchronized void start() throws IOException {
        if (running) {
            Log.w(TAG, "START_IGNORED | url=" + getStreamUrl());
            return;
        }

        // running is set before the accept thread starts, so acceptLoop does not exit on its first
        // check.
        running = true;

        // Clears any slot left from an earlier run so the first new client is not treated as a
        // duplicate.
        synchronized (streamLock) {
            streamerActive = false;
            activeStreamerId = -1;
        }

        serverSocket = new ServerSocket();
        // Reuse must be set before bind to take effect; it lets a restart bind a port whose
        // previous socket is still closing.
        serverSocket.setReuseAddress(true);
        try {
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), port), SOCKET_BACKLOG);
        } catch (IOException e) {
            // A failed bind leaves the server stopped, so a later start can try again.
            running = false;
            serverSocket.close();
            serverSocket = null;
            throw e;
        }

        acceptThread = new Thread(this::acceptLoop, "LocalBlockTcpServer-Accept");
        // Daemon threads do not keep the process alive on their own.
        acceptThread.setDaemon(true);
        acceptThread.start();

        Log.d(TAG, "START | url=" + getStreamUrl() + " | mode=" + (USE_CHUNKED_TRANSFER ? "chunked" : "raw") + " | safeRange=8..40 | streamerMode=single_consumer_reject_duplicates");
    }

    /**
     * Closing the server socket is what unblocks accept(), which throws a SocketException and ends
     * acceptLoop; the interrupt alone does not unblock it.
     */
    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Throwable ignored) {}
        serverSocket = null;

        if (acceptThread != null) {
            try {
                acceptThread.interrupt();
            } catch (Throwable ignored) {}
            acceptThread = null;
        }

        // Threads waiting in tryBecomeStreamerOrWait are not notified here; they see running false
        // within their 100 ms wait and return false.
        synchronized (streamLock) {
            streamerActive = false;
            activeStreamerId = -1;
        }

        Log.d(TAG, "STOP | active=" + activeSessions.get() + " | total=" + totalSessions.get());
    }

    private void acceptLoop() {
        while (running) {
            try {
                // Blocks until a client connects or the server socket is closed.
                Socket socket = serverSocket.accept();
                try {
                    configureSocket(socket);
                } catch (SocketException e) {
                    // Only this connection failed, e.g. its client reset at once; keep accepting.
                    socket.close();
                    continue;
                }

                // The id is captured by the lambda, so each client thread logs under its own
                // session number.
                int id = totalSessions.incrementAndGet();
                Thread thread = new Thread(() -> handleClient(id, socket), "LocalBlockTcpServer-Client-" + id);
                thread.setDaemon(true);
                thread.start();
            } catch (SocketException e) {
                if (running) {
                    Log.e(TAG, "ACCEPT_ERR | " + e.getMessage(), e);
                }
                break;
            } catch (Throwable e) {
                if (running) {
                    Log.e(TAG, "ACCEPT_CRASH", e);
                }
            }
        }

        Log.w(TAG, "ACCEPT_END");
    }

    private void configureSocket(Socket socket) throws SocketException {
        // No-delay sends each flushed chunk at once instead of holding small writes back.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        socket.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
        socket.setSendBufferSize(SOCKET_BUFFER_SIZE);
        socket.setSoTimeout(REQUEST_READ_TIMEOUT_MS);
    }

    /**
     * Returns how long it slept so the caller can total pacing time. The interval is 1000 / maxBps
     * floored and at least 1 ms, with 22 used when the setting is not positive so the division is
     * safe, e.g. maxBps=25 gives 40 ms, and a previous write 15 ms ago gives a 25 ms sleep. A last
     * of 0 means nothing was written yet, so it returns at once.
     */
    private long paceOutput(long last) {
        int maxBps = EngineSetup.LOCAL_MAX_BLOCKS_PER_SECOND > 0
                ? EngineSetup.LOCAL_MAX_BLOCKS_PER_SECOND
                : 22;

        long interval = Math.max(1L, 1000L / maxBps);

        if (last <= 0L) {
            return 0L;
        }

        long now = System.currentTimeMillis();

        long sleepMs = interval - (now - last);

        if (sleepMs > 0L) {
            sleepSafe(sleepMs);
            return sleepMs;
        }

        return 0L;
    }

    /**
     * Session state is kept in locals; the finally block releases the slot only if this session
     * took it, closes the socket, and logs one CLOSE line with the reason.
     */
    private void handleClient(int sid, Socket socket) {
        long startBlock = -1;
        long currentBlock = -1;
        String closeReason = "unknown";
        long sentBlocks = 0;
        long sentBytes = 0;
        long errorCount = 0;
        long firstSentTime = 0L;
        long missingCount = 0;
        long safeWaitCount = 0;
        long lastStallLogTime = 0L;
        long lastStatsTime = 0L;
        long lastRateTime = 0L;
        long lastStatsBytes = 0L;
        boolean hasStreamerSlot = false;

        long lastOutputTime = 0L;
        long paceSleepTotalMs = 0L;
        long paceSleepCount = 0L;

        try {
            // Incremented inside the try so the decrement in finally always pairs with it.
            activeSessions.incrementAndGet();
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream(), SOCKET_BUFFER_SIZE);

            HttpRequest request = readHttpRequest(input);
            if (request == null) {
                closeReason = "bad_request";
                writeTextResponse(output, "400 Bad Request", "Bad request");
                return;
            }

            if (!"GET".equals(request.method) && !"HEAD".equals(request.method)) {
                closeReason = "method_not_allowed";
                writeTextResponse(output, "405 Method Not Allowed", "Method not allowed");
                return;
            }

            String routePath = request.path;
            if (!ROUTE_MPEGTS.equals(routePath)) {
                closeReason = "not_found";
                writeTextResponse(output, "404 Not Found", "Not found");
                return;
            }

            // HEAD returns only the stream headers, without taking the slot or reading the cache.
            if ("HEAD".equals(request.method)) {
                writeChunkedHeaders(output);
                closeReason = "head_done";
                return;
            }

            // Khong cho player thu hai consume block queue va lam sai startBlock/currentBlock.
            boolean acquired = tryBecomeStreamerOrWait(sid, 2000, request.range, request.userAgent);
            if (!acquired) {
                closeReason = "duplicate_connection_timeout_no_consume";
                Log.w(TAG, "DUPLICATE_TIMEOUT | sid=" + sid + " | activeStreamer=" + activeStreamerId + " | action=close_no_consume | range=" + request.range + " | ua=" + request.userAgent);
                writeTextResponse(output, "503 Service Unavailable", "Stream already active");
                return;
            }

            // Set only after acquisition, so the finally block never releases a slot another
            // session holds.
            hasStreamerSlot = true;

            // Searches while holding the slot; on failure a 503 can still be sent because no 200
            // header has gone out yet.
            startBlock = waitForSafeStart(sid);
            if (startBlock < 0) {
                closeReason = "no_safe_start";
                writeTextResponse(output, "503 Service Unavailable", "No safe start");
                return;
            }

            currentBlock = startBlock;
            // The 200 headers are written only after a start block exists, so every earlier
            // failure can still reply with an error status.
            writeChunkedHeaders(output);
            try {
                socket.setSoTimeout(STREAM_SOCKET_TIMEOUT_MS);
            } catch (Throwable ignored) {
            }
            Log.d(TAG, "OPEN | sid=" + sid
                    + " | start=" + startBlock
                    + " | first=" + safeFirst()
                    + " | last=" + safeLast()
                    + " | localAhead=" + (safeLast() - startBlock)
                    + " | cacheCount=" + safeCount()
                    + " | active=" + activeSessions.get());

            // isClosed becomes true only after a local close; a player hanging up shows instead as
            // a failed write that breaks the loop.
            while (running && !socket.isClosed()) {
                long first = safeFirst();
                long last = safeLast();

                // safeFirst returns -1 for a null cache or a failing call, so both count as an
                // empty cache here.
                if (first < 0 || last < first) {
                    missingCount++;
                    lastStallLogTime = logStallIfNeeded(lastStallLogTime, sid, "NO_CACHE", currentBlock, first, last, sentBlocks, missingCount);
                    sleepSafe(MISSING_BLOCK_SLEEP_MS);
                    continue;
                }

                // The next block has already left the cache, so streaming jumps to a fresh start.
                // With cur=90, first=100, last=150, a key block at 120 and a preroll of 2, it
                // resumes at 118 and blocks 90..117 are never sent.
                if (currentBlock < first) {
                    long newStart = findSafeStartInCurrentWindow();
                    lastStallLogTime = logStallIfNeeded(lastStallLogTime, sid, "BEHIND_WINDOW", currentBlock, first, last, sentBlocks, missingCount);
                    if (newStart < 0) {
                        safeWaitCount++;
                        sleepSafe(NO_SAFE_START_SLEEP_MS);
                        continue;
                    }
                    currentBlock = newStart;
                    continue;
                }

                // The player has caught up with the newest cached block, so the same index is
                // retried after a short sleep.
                if (currentBlock > last) {
                    missingCount++;
                    lastStallLogTime = logStallIfNeeded(lastStallLogTime, sid, "AHEAD_OF_CACHE", currentBlock, first, last, sentBlocks, missingCount);
                    sleepSafe(MISSING_BLOCK_SLEEP_MS);
                    continue;
                }

                Block block = safeGet(currentBlock);
                // A block with no data or no length counts as missing, and the same index is
                // retried.
                if (block == null || block.data == null || block.length <= 0) {
                    missingCount++;
                    lastStallLogTime = logStallIfNeeded(lastStallLogTime, sid, "MISSING_BLOCK", currentBlock, first, last, sentBlocks, missingCount);
                    sleepSafe(MISSING_BLOCK_SLEEP_MS);
                    continue;
                }

                // Clamping to the array length keeps writeChunk from reading past the buffer.
                int outLen = Math.min(block.length, block.data.length);

                // Player local khong duoc doc qua sat live-edge cua cache client.
                waitIfTooCloseToLiveEdge(currentBlock);

                // The edge wait can block until stop, so running is checked again before writing.
                if (!running || socket.isClosed()) {
                    closeReason = "stopped_during_edge_wait";
                    break;
                }

                try {
                    writeChunk(output, block.data, outLen);
                } catch (SocketException se) {
                    closeReason = "client_reset_" + safeMsg(se);
                    errorCount++;
                    break;
                }
                // Limit block/s gui xuong player local.
                long sleptMs = paceOutput(lastOutputTime);
                if (sleptMs > 0L) {
                    paceSleepCount++;
                    paceSleepTotalMs += sleptMs;
                }
                // Stamped after pacing, so the next paceOutput call measures from this point.
                lastOutputTime = System.currentTimeMillis();

                try {
                    // A failing position update is ignored so streaming continues.
                    cache.setProxyPosition(currentBlock);
                } catch (Throwable ignored) {
                }

                if (firstSentTime == 0L) {
                    firstSentTime = System.currentTimeMillis();
                }

                // Counters and currentBlock advance only after a successful write, so in the CLOSE
                // log lastSent (currentBlock - 1) is the last block actually written.
                sentBytes += outLen;
                sentBlocks++;
                currentBlock++;

                // Do toc do gui du lieu qua TCP local.
                long now = System.currentTimeMillis();
                // lastStatsTime starts at 0, so the first written block logs at once. KiBps and
                // Mbps are averages since the first block, e.g. 6291456 bytes over 3000 ms gives
                // 2048 KiBps and 16 Mbps (16.77 floored). sendMBps is MiB/s since the previous
                // STAT and is 0.00 on the first one.
                if (now - lastStatsTime >= STATUS_INTERVAL_MS) {
                    lastStatsTime = now;
                    long elapsed = firstSentTime > 0 ? now - firstSentTime : 0L;
                    long kiBps = elapsed > 0 ? sentBytes * 1000L / elapsed / 1024L : 0L;
                    long mbps = elapsed > 0 ? sentBytes * 8000L / elapsed / 1000000L : 0L;
                    long rateNow = System.currentTimeMillis();
                    double sendMbps = lastRateTime > 0L && rateNow > lastRateTime
                            ? (sentBytes - lastStatsBytes) / 1024.0 / 1024.0 / ((rateNow - lastRateTime) / 1000.0)
                            : 0.0;
                    Log.d(TAG, "STAT | sid=" + sid
                            + " | cur=" + currentBlock
                            + " | sent=" + sentBlocks
                            + " | sentMB=" + (sentBytes / 1024 / 1024)
                            + " | sendMBps=" + String.format("%.2f", sendMbps)
                            + " | KiBps=" + kiBps
                            + " | Mbps=" + mbps
                            + " | first=" + safeFirst()
                            + " | last=" + safeLast()
                            + " | localAhead=" + (safeLast() - currentBlock)
                            + " | cacheCount=" + safeCount()
                            + " | miss=" + missingCount
                            + " | noSafe=" + safeWaitCount
                            + " | err=" + errorCount
                            + " | maxBps=" + LOCAL_MAX_BLOCKS_PER_SECOND
                            + " | paceSleepMs=" + paceSleepTotalMs
                            + " | paceSleeps=" + paceSleepCount);
                    lastRateTime = rateNow;
                    lastStatsBytes = sentBytes;
                }
            }

            // The loop ended through its own condition rather than a named break.
            if ("unknown".equals(closeReason)) {
                closeReason = "loop_end";
            }
        } catch (SocketException se) {
            errorCount++;
            closeReason = "socket_" + safeMsg(se);
        } catch (IOException e) {
            closeReason = "io_" + safeMsg(e);
        } catch (Throwable e) {
            closeReason = "crash_" + safeMsg(e);
            Log.e(TAG, "SESSION_CRASH | sid=" + sid, e);
        } finally {
            if (hasStreamerSlot) {
                releaseStreamer(sid);
            }
            try {
                socket.close();
            } catch (Throwable ignored) {}
            // Clamped so an unbalanced count never shows as negative.
            int active = activeSessions.decrementAndGet();
            if (active < 0) {
                activeSessions.set(0);
                active = 0;
            }
            Log.d(TAG, "CLOSE | sid=" + sid + " | reason=" + closeReason + " | start=" + startBlock + " | lastSent=" + (currentBlock - 1) + " | sent=" + sentBlocks + " | MB=" + (sentBytes / 1024 / 1024) + " | first=" + safeFirst() + " | last=" + safeLast() + " | localAhead=" + (safeLast() - currentBlock) + " | miss=" + missingCount + " | noSafe=" + safeWaitCount + " | err=" + errorCount + " | active=" + active);
        }
    }

    /**
     * The lock is held throughout, and wait releases it while sleeping. Waking comes from
     * notifyAll in releaseStreamer or every 100 ms to recheck the deadline and running. The
     * deadline is taken before locking, so time spent waiting for the lock counts against it.
     * Returns false on timeout, interrupt or stop.
     */
    private boolean tryBecomeStreamerOrWait(int sid, long timeoutMs, String range, String userAgent) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (streamLock) {
            if (!streamerActive) {
                streamerActive = true;
                activeStreamerId = sid;
                Log.d(TAG, "STREAMER_ACQUIRED | sid=" + sid + " | mode=direct | range=" + range + " | ua=" + userAgent);
                return true;
            }

            Log.w(TAG, "DUPLICATE_CONNECTION | sid=" + sid
                    + " | activeStreamer=" + activeStreamerId
                    + " | action=wait_for_takeover | waitMs=" + timeoutMs
                    + " | range=" + range
                    + " | ua=" + userAgent);

            while (running && streamerActive) {
                long remain = deadline - System.currentTimeMillis();
                if (remain <= 0L) {
                    return false;
                }
                try {
                    streamLock.wait(Math.min(remain, 100L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }

            if (!running) {
                return false;
            }

            streamerActive = true;
            activeStreamerId = sid;
            Log.d(TAG, "STREAMER_ACQUIRED | sid=" + sid + " | mode=takeover | range=" + range + " | ua=" + userAgent);
            return true;
        }
    }

    /**
     * Variant that rejects at once when the slot is taken, without waiting.
     */
    private boolean tryBecomeStreamer(int sid) {
        synchronized (streamLock) {
            if (!streamerActive) {
                streamerActive = true;
                activeStreamerId = sid;
                Log.d(TAG, "STREAMER_ACQUIRED | sid=" + sid);
                return true;
            }
            Log.w(TAG, "DUPLICATE_CONNECTION | sid=" + sid
                    + " | activeStreamer=" + activeStreamerId
                    + " | action=reject_no_consume");
            return false;
        }
    }

    /**
     * Only the current holder can release; after stop resets the slot or after another session
     * takes it, a late call does nothing.
     */
    private void releaseStreamer(int sid) {
        synchronized (streamLock) {
            if (streamerActive && activeStreamerId == sid) {
                streamerActive = false;
                activeStreamerId = -1;
                Log.d(TAG, "STREAMER_RELEASED | sid=" + sid);
                streamLock.notifyAll();
            }
        }
    }

    /**
     * Returns -1 once more than 5000 ms have passed without a start block, or when the server
     * stops.
     */
    private long waitForSafeStart(int sid) {
        long waitStart = System.currentTimeMillis();

        while (running) {
            long safe = findSafeStartInCurrentWindow();
            if (safe >= 0) {
                return safe;
            }

            if (System.currentTimeMillis() - waitStart > SAFE_START_WAIT_TIMEOUT_MS) {
                Log.w(TAG, "SAFE_TIMEOUT | sid=" + sid
                        + " | first=" + safeFirst()
                        + " | last=" + safeLast()
                        + " | count=" + safeCount());
                return -1;
            }

            sleepSafe(NO_SAFE_START_SLEEP_MS);
        }

        return -1;
    }

    private long findSafeStartInCurrentWindow() {
        long first = safeFirst();
        long last = safeLast();
        if (first < 0 || last < first) return -1;

        long from = first + START_SEARCH_FROM_OFFSET;
        long to = Math.min(last, first + START_SEARCH_TO_OFFSET);
        if (from > last) {
            return -1;
        }

        // A null metaIndex makes every search fail, so clients get 503 after the start-search
        // timeout.
        long keyBlock = metaIndex != null ? metaIndex.findSafeStart(cache, from, to) : -1;
        if (keyBlock < 0) {
            return -1;
        }

        // Khong bat dau dung vao block key.
        // Lui lai vai block preroll truoc block key.
        long safeStart = Math.max(first, keyBlock - SAFE_START_PREROLL_BLOCKS);

        Log.d(TAG, "SAFE_START | keyBlock=" + keyBlock
                + " | start=" + safeStart
                + " | preroll=" + SAFE_START_PREROLL_BLOCKS
                + " | first=" + first
                + " | last=" + last);

        return safeStart;
    }

    /**
     * Throttles stall warnings to one per second per session and returns the timestamp the caller
     * must store; a stored 0 lets the first stall log at once.
     */
    private long logStallIfNeeded(long lastStallLogTime, int sid, String reason, long current, long first, long last, long sentBlocks, long missingCount) {
        long now = System.currentTimeMillis();
        if (now - lastStallLogTime < STALL_LOG_INTERVAL_MS) {
            return lastStallLogTime;
        }

        Log.w(TAG, "STALL | sid=" + sid
                + " | type=" + reason
                + " | cur=" + current
                + " | first=" + first
                + " | last=" + last
                + " | over=" + (current - last)
                + " | sent=" + sentBlocks
                + " | miss=" + missingCount
                + " | cacheCount=" + safeCount());

        return now;
    }

    /**
     * Headers with neither Content-Length nor Transfer-Encoding, so the body ends only when the
     * connection closes.
     */
    private void writeRawTsHeaders(BufferedOutputStream out) throws IOException {
        String headers =
                "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: " + MIME_TS + "\r\n" +
                        "Cache-Control: no-cache\r\n" +
                        "Pragma: no-cache\r\n" +
                        "Connection: keep-alive\r\n" +
                        "\r\n";
        out.write(headers.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Uses two thresholds: waiting starts when fewer than LOCAL_MIN_SAFE_AHEAD_BLOCKS blocks are
     * cached beyond cur, and ends only at LOCAL_RESUME_AHEAD_BLOCKS. With minimum 3 and resume 6,
     * cur=100 and last=102 wait until last reaches 106. A failing cache gives last=-1, so it keeps
     * waiting.
     */
    private void waitIfTooCloseToLiveEdge(long currentBlock) {
        while (running) {
            long lastCached = safeLast();
            long localAhead = lastCached - currentBlock;

            if (localAhead >= EngineSetup.LOCAL_MIN_SAFE_AHEAD_BLOCKS) {
                return;
            }

            Log.w(TAG, "LOCAL_EDGE_WAIT"
                    + " | cur=" + currentBlock
                    + " | last=" + lastCached
                    + " | ahead=" + localAhead
                    + " | minSafe=" + EngineSetup.LOCAL_MIN_SAFE_AHEAD_BLOCKS
                    + " | resumeAt=" + EngineSetup.LOCAL_RESUME_AHEAD_BLOCKS);

            while (running) {
                lastCached = safeLast();
                localAhead = lastCached - currentBlock;

                if (localAhead >= EngineSetup.LOCAL_RESUME_AHEAD_BLOCKS) {
                    Log.w(TAG, "LOCAL_EDGE_RESUME"
                            + " | cur=" + currentBlock
                            + " | last=" + lastCached
                            + " | ahead=" + localAhead);
                    return;
                }

                sleepSafe(EngineSetup.LOCAL_EDGE_SLEEP_MS);
            }
        }
    }

    private void writeChunkedHeaders(BufferedOutputStream out) throws IOException {
        String headers =
                "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: " + MIME_TS + "\r\n" +
                        "Transfer-Encoding: chunked\r\n" +
                        "Cache-Control: no-cache\r\n" +
                        "Pragma: no-cache\r\n" +
                        "Connection: keep-alive\r\n" +
                        "\r\n";
        out.write(headers.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Writes one chunk as a hex size line, the bytes, then CRLF, e.g. len 4096 gives "1000\r\n". A
     * length of 0 writes nothing, because a zero-size chunk would end the chunked body. Each chunk
     * is flushed so a block leaves at once.
     */
    private void writeChunk(BufferedOutputStream out, byte[] data, int len) throws IOException {
        if (data == null || len <= 0) return;
        String size = Integer.toHexString(len) + "\r\n";
        out.write(size.getBytes("UTF-8"));
        out.write(data, 0, len);
        out.write("\r\n".getBytes("UTF-8"));
        out.flush();
    }

    /**
     * A line like "GET /mpegts_live?x=1 HTTP/1.1" gives method GET and path /mpegts_live. Only
     * Range and User-Agent are kept, matched without regard to case; a repeated header overwrites
     * the earlier value. Reading stops at the first blank line or end of stream.
     */
    private HttpRequest readHttpRequest(BufferedInputStream in) throws IOException {
        String first = readLine(in);
        if (first == null || first.trim().isEmpty()) {
            return null;
        }

        String[] parts = first.split(" ");
        if (parts.length < 2) return null;
        String method = parts[0].trim().toUpperCase(Locale.US);
        String target = parts[1].trim();

        int queryIndex = target.indexOf('?');
        if (queryIndex >= 0) target = target.substring(0, queryIndex);
        String range = "";
        String userAgent = "";

        while (true) {
            String line = readLine(in);
            if (line == null || line.length() == 0) break;
            String lower = line.toLowerCase(Locale.US);
            if (lower.startsWith("range:")) {
                int split = line.indexOf(':');
                if (split >= 0 && split + 1 < line.length()) {
                    range = line.substring(split + 1).trim();
                }
                continue;
            }
            if (lower.startsWith("user-agent:")) {
                int split = line.indexOf(':');
                if (split >= 0 && split + 1 < line.length()) {
                    userAgent = line.substring(split + 1).trim();
                }
            }
        }

        return new HttpRequest(method, target, range, userAgent);
    }

    /**
     * Each byte becomes one char. A CR is dropped wherever it appears, and an LF ends the line.
     * Returns null only at end of stream with nothing read; a longer line is cut at 4097
     * characters and the rest is read as the next line.
     */
    private String readLine(BufferedInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder(128);
        while (true) {
            int c = in.read();
            if (c < 0) {
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                break;
            }
            sb.append((char) c);
            if (sb.length() > 4096) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Sends Connection: close with an exact Content-Length; callers return right after, and the
     * finally block in handleClient closes the socket.
     */
    private void writeTextResponse(BufferedOutputStream out, String status, String body) throws IOException {
        byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
        String headers =
                "HTTP/1.1 " + status + "\r\n" +
                        "Content-Type: text/plain\r\n" +
                        "Content-Length: " + bytes.length + "\r\n" +
                        "Connection: close\r\n" +
                        "\r\n";
        out.write(headers.getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    /**
     * This and the next three helpers map a null cache or any thrown error to a fallback value
     * (null, -1 or 0), so the streaming loop treats failures as an empty cache.
     */
    private Block safeGet(long index) {
        try {
            return cache != null ? cache.get(index) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private long safeFirst() {
        try {
            return cache != null ? cache.getFirstBlock() : -1L;
        } catch (Throwable e) {
            return -1L;
        }
    }

    private long safeLast() {
        try {
            return cache != null ? cache.getLastBlock() : -1L;
        } catch (Throwable e) {
            return -1L;
        }
    }

    private int safeCount() {
        try {
            return cache != null ? cache.getAvailableCount() : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so callers continue and rely on running to
     * stop.
     */
    private void sleepSafe(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Spaces become underscores so a close reason stays a single token in the log line.
     */
    private static String safeMsg(Throwable e) {
        return e != null && e.getMessage() != null ? e.getMessage().replace(" ", "_") : "unknown";
    }

    /**
     * Null range and user agent are stored as empty strings, so logging them needs no null checks.
     */
    private static final class HttpRequest {
        final String method;
        final String path;
        final String range;
        final String userAgent;

        HttpRequest(String method, String path, String range, String userAgent) {
            this.method = method;
            this.path = path;
            this.range = range != null ? range : "";
            this.userAgent = userAgent != null ? userAgent : "";
        }
    }
}
