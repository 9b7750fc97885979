/*
 * Full-screen dialog showing live playback and P2P telemetry from DiagnosticsTelemetryStore.
 * onCreateDialog gets the store, inflates and binds the views, and renders once. onStart turns on
 * the store's P2P diagnostics flag and starts a main-thread loop that renders again every three
 * seconds. onStop and onDismiss stop the loop and turn the flag off. Each render reads a fresh
 * store snapshot and parses the P2P JSON again, keeping the result in lastP2pSnapshot. Export adds
 * that result to the store's export and shares it, and delete clears the current channel after a
 * confirmation.
 */
package android.os.enginep2p.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.enginep2p.R;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central local de diagnóstico vivo.
 *
 * Todo o estado representa a sessão atual e pode ser exportado
 * ou removido pelo usuário.
 */
public final class P2pMonitorDialog extends DialogFragment {

    public static final String TAG = "live_diagnostics_dialog";

    /**
     * Delay between renders while updates are active. The 12000 ms staleness limit in render
     * equals four of these intervals.
     */
    private static final long UPDATE_INTERVAL_MS = 3000L;

    /**
     * Bound to the main looper, so updater and render touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DiagnosticsTelemetryStore telemetry;

    private TextView channel;
    private TextView status;
    private TextView updated;

    private TextView engineBuffer;
    private TextView engineBufferSub;
    private ProgressBar bufferProgress;
    private TextView buffer100;
    private TextView player100;

    private TextView originatorRate;
    private TextView originatorRateSub;
    private TextView peerRate;
    private TextView peerRateSub;
    private TextView uploadRate;
    private TextView uploadRateSub;

    private TextView connectedPeers;
    private TextView connectedPeersSub;
    private TextView onlineTime;
    private TextView bufferingLost;
    private PeerTopologyView topology;
    /**
     * Holds the P2P snapshot from the last render, so export sends what was last shown. It starts
     * out empty.
     */
    private P2pDiagnosticsSnapshot lastP2pSnapshot = P2pDiagnosticsSnapshot.empty();

    private TextView exoState;
    private TextView exoAhead;
    private TextView bufferingCount;
    private TextView bufferingLast;
    private TextView longestBuffering;
    private TextView dropped;
    private TextView errors;
    private TextView sessionHealth;
    private TextView recovery;

    private Button closeButton;
    /**
     * Cleared by stopLiveUpdates. A run that was already dequeued then neither renders nor
     * schedules itself again.
     */
    private boolean updatesActive;

    /**
     * The flag is checked again after render before rescheduling, so the loop ends once updates
     * are stopped.
     */
    private final Runnable updater = new Runnable() {
        @Override public void run() {
            if (!updatesActive) return;
            render();
            if (updatesActive) handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Set before the first render, because render returns early while telemetry is null.
        telemetry = DiagnosticsTelemetryStore.get(requireContext());
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_live_diagnostics, null, false);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        // Back and cancel close the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);

        // bind must run first, because the listener below uses closeButton.
        bind(view);
        closeButton.setOnClickListener(v -> dismissAllowingStateLoss());
        view.<Button>findViewById(R.id.btnDiagExport).setOnClickListener(v -> exportSnapshot());
        view.<Button>findViewById(R.id.btnDiagDelete).setOnClickListener(v -> confirmDelete());
        // Back is acted on only for the first key-down, not repeats, and it is consumed. Holding
        // the key therefore dismisses once.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                dismissAllowingStateLoss();
                return true;
            }
            return false;
        });
        // Fills the views at once; the periodic loop starts only in onStart.
        render();
        return dialog;
    }

    /**
     * Looks each view up once. render treats a null channel as the sign that binding has not
     * happened yet.
     */
    private void bind(View root) {
        channel = root.findViewById(R.id.diagChannel);
        status = root.findViewById(R.id.diagStatus);
        updated = root.findViewById(R.id.diagUpdated);
        engineBuffer = root.findViewById(R.id.diagEngineBuffer);
        engineBufferSub = root.findViewById(R.id.diagEngineBufferSub);
        bufferProgress = root.findViewById(R.id.diagBufferProgress);
        buffer100 = root.findViewById(R.id.diagBuffer100);
        player100 = root.findViewById(R.id.diagPlayer100);
        originatorRate = root.findViewById(R.id.diagOriginatorRate);
        originatorRateSub = root.findViewById(R.id.diagOriginatorRateSub);
        peerRate = root.findViewById(R.id.diagPeerRate);
        peerRateSub = root.findViewById(R.id.diagPeerRateSub);
        uploadRate = root.findViewById(R.id.diagUploadRate);
        uploadRateSub = root.findViewById(R.id.diagUploadRateSub);
        connectedPeers = root.findViewById(R.id.diagConnectedPeers);
        connectedPeersSub = root.findViewById(R.id.diagConnectedPeersSub);
        onlineTime = root.findViewById(R.id.diagOnlineTime);
        bufferingLost = root.findViewById(R.id.diagBufferingLost);
        exoState = root.findViewById(R.id.diagExoState);
        exoAhead = root.findViewById(R.id.diagExoAhead);
        bufferingCount = root.findViewById(R.id.diagBufferingCount);
        bufferingLast = root.findViewById(R.id.diagBufferingLast);
        longestBuffering = root.findViewById(R.id.diagLongestBuffering);
        dropped = root.findViewById(R.id.diagDropped);
        errors = root.findViewById(R.id.diagErrors);
        sessionHealth = root.findViewById(R.id.diagSessionHealth);
        recovery = root.findViewById(R.id.diagRecovery);
        topology = root.findViewById(R.id.diagPeerTopology);
        closeButton = root.findViewById(R.id.btnDiagClose);
    }

    private void render() {
        // Does nothing until both the store and the views exist.
        if (telemetry == null || channel == null) return;
        DiagnosticsTelemetryStore.Snapshot s = telemetry.snapshot();
        // Parsed again on every tick. Blank or invalid JSON gives the empty snapshot, so the P2P
        // cards show "—" and "indisponível".
        lastP2pSnapshot = P2pDiagnosticsSnapshot.fromJson(telemetry.getP2pDiagnosticsSnapshotJson());
        channel.setText(s.channelName + (s.channelKey.isEmpty() ? "" : "  •  " + s.channelKey));

        // Stale means no sample yet or the last one is 12 s old or more: a sample at 100000 ms is
        // stale at 112000 ms. Stable needs a fresh sample and exoState "READY"; otherwise the
        // status shows "SEM SINAL" or the raw state in amber.
        boolean stale = s.lastUpdatedAtMs <= 0L || System.currentTimeMillis() - s.lastUpdatedAtMs >= 12000L;
        boolean stable = !stale && "READY".equals(s.exoState);
        status.setText(stable ? "● ESTÁVEL" : stale ? "● SEM SINAL" : "● " + s.exoState);
        status.setTextColor(Color.parseColor(stable ? "#5DF0C9" : "#F6BE62"));
        updated.setText(s.lastUpdatedAtMs <= 0L ? "Sem amostras"
                : "Atualizado " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(s.lastUpdatedAtMs)));

        // The bar is clamped to 0–100, but the text is not: -1 gives an empty bar and "—", and 130
        // gives a full bar and "130%".
        int engine = Math.max(0, Math.min(100, s.engineBuffer));
        bufferProgress.setProgress(engine);
        engineBuffer.setText(s.engineBuffer < 0 ? "—" : s.engineBuffer + "%");
        engineBufferSub.setText("raw " + number(s.rawBuffer) + "  •  janela " + number(s.windowSize));
        buffer100.setText(DiagnosticsTelemetryStore.formatDuration(s.buffer100ElapsedMs));
        player100.setText("Player " + DiagnosticsTelemetryStore.formatDuration(s.playerGetTo100Ms));

        P2pDiagnosticsSnapshot p2p = lastP2pSnapshot;
        originatorRate.setText(p2p.available ? formatRate(p2p.originatorRxBps) : "—");
        originatorRateSub.setText(p2p.available
                ? "TOTAL DA SESSÃO\n" + formatBytes(p2p.originatorRxTotal)
                + "  •  " + (p2p.originatorConnected ? "conectado" : "desconectado")
                : "TOTAL DA SESSÃO\nindisponível");
        peerRate.setText(p2p.available ? formatRate(p2p.peerRxBps) : "—");
        peerRateSub.setText(p2p.available
                ? "TOTAL DA SESSÃO\n" + formatBytes(p2p.peerRxTotal)
                + "  •  " + p2p.usefulPeers + " úteis"
                : "TOTAL DA SESSÃO\nindisponível");
        uploadRate.setText(p2p.available ? formatRate(p2p.peerTxBps) : "—");
        uploadRateSub.setText(p2p.available
                ? "TOTAL DA SESSÃO\n" + formatBytes(p2p.peerTxTotal)
                : "TOTAL DA SESSÃO\nindisponível");
        connectedPeers.setText(p2p.available ? String.valueOf(p2p.connectedPeers) : "—");
        connectedPeersSub.setText(p2p.available
                ? p2p.usefulPeers + " com fluxo útil"
                : "Originator não contado");
        onlineTime.setText(DiagnosticsTelemetryStore.formatMonitoringDuration(s.sessionOnlineMs));
        bufferingLost.setText(DiagnosticsTelemetryStore.formatMonitoringDuration(s.sessionBufferingLostMs));

        exoState.setText(s.exoState);
        exoAhead.setText(DiagnosticsTelemetryStore.formatDuration(s.exoBufferAheadMs)
                + " à frente  •  " + String.format(Locale.US, "%.2fx", s.playRate));
        bufferingCount.setText(String.valueOf(s.bufferingCount));
        bufferingLast.setText("último " + DiagnosticsTelemetryStore.formatDuration(s.lastBufferingMs));
        longestBuffering.setText(DiagnosticsTelemetryStore.formatDuration(s.longestBufferingMs));
        dropped.setText(String.valueOf(s.droppedFrames));
        errors.setText(s.playerErrors + " / " + s.continuityEvents);
        sessionHealth.setText(s.sessionTokenChanges + " trocas");
        recovery.setText("recup. " + DiagnosticsTelemetryStore.formatDuration(s.longestNativeRecoveryMs)
                + "  •  " + s.tvBusStarts + " ciclos");
        // The topology view gets the same parsed snapshot and the unclamped engine buffer value.
        topology.setSnapshot(p2p, s.engineBuffer);
    }

    /**
     * If the store's export is not a JSON object, "p2p_live" is skipped and the raw export is
     * shared as it is. The JSON travels as plain text through a share chooser.
     */
    private void exportSnapshot() {
        String json = telemetry.exportJson();
        try {
            JSONObject root = new JSONObject(json);
            root.put("p2p_live", lastP2pSnapshot.toJson());
            json = root.toString();
        } catch (JSONException ignored) { }
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("application/json")
                .putExtra(Intent.EXTRA_SUBJECT, "Diagnóstico local da Engine")
                .putExtra(Intent.EXTRA_TEXT, json), "Exportar diagnóstico"));
    }

    /**
     * Confirming clears the current channel, renders at once so the emptied values show, and
     * returns focus to Close.
     */
    private void confirmDelete() {
        AlertDialog confirm = new AlertDialog.Builder(requireContext())
                .setTitle("Excluir os dados deste canal?")
                .setMessage("Os acumulados e eventos locais serão apagados. A coleta continuará enquanto o canal estiver rodando.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Excluir", (d, w) -> {
                    telemetry.clearCurrentChannel();
                    render();
                    closeButton.requestFocus();
                })
                .create();
        // Focus starts on Cancel, so pressing select as soon as the alert appears cancels rather
        // than deletes.
        confirm.setOnShowListener(d -> {
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).setFocusable(true);
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).setFocusable(true);
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        });
        confirm.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Transparent, dimmed, full-size window with immersive system UI flags.
        Window window = requireDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.35f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // The loop's first run is posted at once, and later runs follow every UPDATE_INTERVAL_MS.
        startLiveUpdates();
        // Posted so the focus request runs on a later pass of the main loop rather than during
        // onStart.
        closeButton.post(closeButton::requestFocus);
    }

    @Override
    public void onStop() {
        stopLiveUpdates();
        super.onStop();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Both onStop and onDismiss stop updates. Running stopLiveUpdates twice is harmless.
        stopLiveUpdates();
        super.onDismiss(dialog);
    }

    private void startLiveUpdates() {
        updatesActive = true;
        telemetry.setP2pDiagnosticsEnabled(true);
        topology.setAnimationEnabled(true);
        // Removing first leaves at most one updater queued, even if onStart runs again.
        handler.removeCallbacks(updater);
        handler.post(updater);
    }

    private void stopLiveUpdates() {
        updatesActive = false;
        handler.removeCallbacks(updater);
        // Null checks let this run even if views or the store were never set.
        if (topology != null) topology.setAnimationEnabled(false);
        if (telemetry != null) telemetry.setP2pDiagnosticsEnabled(false);
    }

    /**
     * Negative values mean unknown and show as "—".
     */
    private static String number(long value) {
        return value < 0 ? "—" : String.valueOf(value);
    }

    /**
     * Converts bytes per second to decimal megabits: 250000 × 8 = 2000000 bits, shown as "2.00
     * Mbps". Negative input gives "—".
     */
    private static String formatRate(long bytesPerSecond) {
        if (bytesPerSecond < 0) return "—";
        if (bytesPerSecond == 0) return "0 Mbps";
        return String.format(Locale.US, "%.2f Mbps", (bytesPerSecond * 8.0d) / 1_000_000.0d);
    }

    /**
     * Decimal units: 999 gives "999 B", 1500 gives "1.5 KB" and 2500000000 gives "2.50 GB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1_000L) return bytes + " B";
        if (bytes < 1_000_000L) return String.format(Locale.US, "%.1f KB", bytes / 1_000.0d);
        if (bytes < 1_000_000_000L) return String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0d);
        return String.format(Locale.US, "%.2f GB", bytes / 1_000_000_000.0d);
    }
}
