/*
 * Joins the broker once per start with a persisted device peer id and fixed channel, stream, port
 * and version values, then checks the reply and reports the seed to a listener. Every listener
 * call is posted to the main looper. stop() clears pending posts and marks the controller
 * destroyed, and a generation counter discards replies from earlier starts. Only the broker base
 * URL comes from EngineSetup; the other join fields are this class's own constants.
 */
package android.os.enginep2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.enginep2p.post.BrokerJoinRequest;
import android.os.enginep2p.post.BrokerJoinResponse;
import android.os.enginep2p.post.P2pApiClient;
import android.os.enginep2p.post.SeedInfo;
import android.util.Log;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Cliente do Broker.
 *
 * Responsabilidade:
 * 1. Criar/recuperar um peerId fixo do aparelho.
 * 2. Chamar POST /broker/join ao iniciar.
 * 3. Validar a resposta do Broker.
 * 4. Disparar listener.onPrepared(...) com seed, blockSize e porta 8902.
 *
 * Importante:
 * - Não inicia servidor.
 * - Não usa WebSocket.
 * - Não chama downloader/uploader.
 * - Não monta player.
 * - Não envia peers.
 * - Não envia blocks.
 */
public final class P2pEngineController {

    private static final String TAG = "P2P_ENGINE";

    /**
     * These values go into the join request. PORT is also handed to onPrepared and returned by
     * getPort().
     */
    private static final String TEST_ID_CHANNEL = "teste";
    private static final String STREAM_ID = "teste";

    private static final int PORT = 8902;
    private static final String DEVICE_TYPE = "android-tv";
    private static final String APP_VERSION = "1.0.0";

    private static final boolean UPLOAD_ENABLED = true;

    public interface Listener {
        void onPrepared(String seedUrl, String streamId, long oldest, long latest, long blockSize, int port);
        void onError(String message);
        void onState(String state);
    }

    private final Context context;
    /**
     * The Retrofit callback can run off the main thread, so firePrepared, fireError and
     * notifyState all post through this handler to reach the listener on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Listener listener;

    /**
     * Set by stop() and cleared by start(). Both broker callbacks check it before doing anything.
     */
    private volatile boolean destroyed = false;
    private volatile boolean started = false;
    /** Bumped on each join, so a reply to an earlier start is dropped. */
    private volatile int joinGeneration = 0;

    public P2pEngineController(Context context) {
        // Only the application context is kept. It is used only to reach SharedPreferences.
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A second start() is ignored until stop() resets started. destroyed is cleared so the new
     * join's broker response is handled.
     */
    public void start() {
        if (started) {
            Log.w(TAG, "start ignorado: já iniciado");
            return;
        }

        // destroyed must be cleared before the join is sent, or the reply would be discarded.
        destroyed = false;
        started = true;

        notifyState("STARTING");
        requestBrokerJoin();
    }

    public void stop() {
        destroyed = true;
        started = false;

        // Drops every queued listener call, including an undelivered onPrepared. STOPPED is posted
        // afterwards, so it is not removed.
        mainHandler.removeCallbacksAndMessages(null);
        notifyState("STOPPED");
    }

    public boolean isStarted() {
        return started;
    }

    private void requestBrokerJoin() {
        String peerId = getOrCreatePeerId(context);
        // The generation is captured before the asynchronous call. For example, start, stop and
        // start again give generation 2, so a late reply for generation 1 fails the 1 != 2 check
        // and is ignored.
        final int generation = ++joinGeneration;

        Log.d(TAG,
                "Broker JOIN | peerId=" + peerId
                        + " | channelId=" + TEST_ID_CHANNEL
                        + " | streamId=" + STREAM_ID
                        + " | uploadPort=" + PORT);

        notifyState("BROKER_JOIN");

        // enqueue sends the request asynchronously, so start() returns before the broker answers.
        P2pApiClient
                .getService(EngineSetup.BROKER_BASE_URL)
                .brokerJoin(new BrokerJoinRequest(
                        peerId,
                        TEST_ID_CHANNEL,
                        STREAM_ID,
                        PORT,
                        DEVICE_TYPE,
                        APP_VERSION,
                        UPLOAD_ENABLED
                ))
                .enqueue(new Callback<BrokerJoinResponse>() {
                    @Override
                    public void onResponse(Call<BrokerJoinResponse> call, Response<BrokerJoinResponse> response) {
                        // Reply after stop(), or to an earlier start, is ignored.
                        if (destroyed || generation != joinGeneration) return;

                        // A non-2xx status, an empty body and a body with isOk() false all end in
                        // onError. In the last case the logged code can still be 200.
                        if (!response.isSuccessful() || response.body() == null || !response.body().isOk()) {
                            fireError("Broker JOIN falhou | code=" + response.code());
                            return;
                        }

                        BrokerJoinResponse body = response.body();
                        SeedInfo seed = body.getFirstSeed();

                        // The seed needs a non-blank url, a latestBlock of at least 0 (so 0 is
                        // accepted) and a positive blockSize. oldestBlock is passed through
                        // without a check.
                        if (seed == null
                                || !hasText(seed.url)
                                || seed.latestBlock < 0
                                || seed.blockSize <= 0) {
                            fireError("Broker JOIN: seed inválido");
                            return;
                        }

                        Log.d(TAG,
                                "Broker JOIN OK"
                                        + " | seedUrl=" + seed.url
                                        + " | oldest=" + seed.oldestBlock
                                        + " | latest=" + seed.latestBlock
                                        + " | blockSize=" + seed.blockSize
                                        + " | port=" + PORT);

                        // The stream id falls back from the reply's streamId to its channelId, and
                        // then to the local STREAM_ID.
                        String realStreamId = hasText(body.streamId) ? body.streamId
                                : hasText(body.channelId) ? body.channelId
                                : STREAM_ID;

                        // This is posted to the same handler before onPrepared, so the listener
                        // sees PREPARED first.
                        notifyState("PREPARED");

                        firePrepared(
                                seed.url,
                                realStreamId,
                                seed.oldestBlock,
                                seed.latestBlock,
                                seed.blockSize,
                                PORT
                        );
                    }

                    @Override
                    public void onFailure(Call<BrokerJoinResponse> call, Throwable t) {
                        // If t has no message, string concatenation puts "null" in the error text.
                        if (destroyed || generation != joinGeneration) return;
                        fireError("Erro /broker/join | " + t.getMessage());
                    }
                });
    }

    private void firePrepared(final String seedUrl,
                              final String streamId,
                              final long oldest,
                              final long latest,
                              final long blockSize,
                              final int port) {
        // The listener field is copied once, so the posted runnable uses the listener that was set
        // when it was posted.
        final Listener currentListener = listener;
        if (currentListener == null) return;

        mainHandler.post(() -> {
            try {
                currentListener.onPrepared(seedUrl, streamId, oldest, latest, blockSize, port);
            } catch (Throwable t) {
                Log.e(TAG, "Erro em listener.onPrepared", t);
            }
        });
    }

    private void fireError(final String message) {
        Log.e(TAG, message);

        final Listener currentListener = listener;
        if (currentListener == null) return;

        mainHandler.post(() -> {
            try {
                currentListener.onError(message);
            } catch (Throwable t) {
                Log.e(TAG, "Erro em listener.onError", t);
            }
        });
    }

    private void notifyState(String state) {
        Log.d(TAG, "STATE=" + state);

        final Listener currentListener = listener;
        if (currentListener == null) return;

        mainHandler.post(() -> {
            try {
                currentListener.onState(state);
            } catch (Throwable ignored) {
            }
        });
    }

    private static boolean hasText(String value) {
        // A whitespace-only value counts as empty.
        return value != null && !value.trim().isEmpty();
    }

    private static String getOrCreatePeerId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("p2p_config", Context.MODE_PRIVATE);

        String saved = prefs.getString("peer_id", null);
        // A saved id that is blank is replaced with a new one.
        if (saved != null && !saved.trim().isEmpty()) return saved;

        // This gives "android_" followed by 32 hex digits, because the dashes are removed from the
        // UUID. apply() writes it asynchronously.
        String created = "android_" + UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString("peer_id", created).apply();
        return created;
    }

    public int getPort() {
        // Returns this class's own port constant, not EngineSetup.PORT.
        return PORT;
    }
}
