/*
 * Draws a live peer-to-peer diagram on a custom Android View: an originator node at the top, the
 * local node in the middle and up to six peer nodes fanned around it, joined by dashed edges whose
 * colour, arrowheads and moving dots show receive and send activity. Callers push data through
 * setSnapshot, which also rebuilds the accessibility text and re-checks animation, while
 * setAnimationEnabled opts in to motion. One ValueAnimator advances a shared phase value that
 * onDraw reads to place the dots. Drawing helpers share a few Paint objects and reset the text
 * sizes and stroke widths they change, so other helpers start from the constructor's baselines.
 */
package android.os.enginep2p.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Locale;

/**
 * Hand-drawn peer graph: originator at the top, local node in the centre and
 * compact peer nodes around it. Edge colour reports transfer direction and
 * arrowheads report whether traffic is actually moving on the current frame.
 */
public final class PeerTopologyView extends View {

    /**
     * Caps how many peer nodes are drawn and is also the row count of the angle table in
     * peerAngle. That table is indexed by count minus one, so raising this needs a matching new
     * row there.
     */
    private static final int MAX_VISIBLE_PEERS = 6;

    /**
     * RX colour marks incoming edges and the local node, TX colour outgoing edges, and MUTED idle
     * or disconnected parts; helpers compare a colour with COLOR_MUTED to choose subtitle text
     * colour.
     */
    private static final int COLOR_ORIGINATOR = Color.rgb(246, 190, 98);
    private static final int COLOR_PEER_RX = Color.rgb(99, 219, 255);
    private static final int COLOR_PEER_TX = Color.rgb(164, 140, 255);
    private static final int COLOR_MUTED = Color.rgb(75, 102, 121);
    private static final int COLOR_NODE = Color.rgb(17, 35, 49);
    private static final int COLOR_LOCAL = Color.rgb(24, 55, 61);
    private static final int COLOR_TEXT = Color.rgb(238, 246, 251);
    private static final int COLOR_SUBTEXT = Color.rgb(143, 168, 186);

    /**
     * Paints are shared and re-configured on every draw instead of being allocated inside onDraw;
     * each helper sets colour and alpha before it draws.
     */
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF nodeBounds = new RectF();
    /**
     * Reused for every arrowhead and reset before each use.
     */
    private final Path arrowPath = new Path();

    /**
     * Never null: setSnapshot swaps a null argument for the empty snapshot, so onDraw can read
     * fields without checks.
     */
    private P2pDiagnosticsSnapshot snapshot = P2pDiagnosticsSnapshot.empty();
    /**
     * Negative means unknown and is shown as "buffer —"; other values are clamped to 0..100 only
     * when drawn.
     */
    private int engineBuffer = -1;
    /**
     * Null whenever no animation runs; stopAnimator drops it and startAnimator builds a new one.
     */
    private ValueAnimator animator;
    /**
     * Runs 0 to 1 on each animator cycle and sets where the pulse dots sit on active edges.
     */
    private float animationPhase;
    /**
     * Starts false, so the animator cannot run until the framework reports aggregated visibility.
     */
    private boolean aggregatedVisible;
    /**
     * False by default: no motion until setAnimationEnabled(true), even while traffic flows.
     */
    private boolean animationRequested;

    public PeerTopologyView(Context context) {
        this(context, null);
    }

    public PeerTopologyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets baseline paint state: title 10sp bold, subtitle 8.5sp, edges dashed 5dp on and 4dp off.
     * The description is set here so screen readers have text before the first snapshot.
     */
    public PeerTopologyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(dp(1.5f));
        edgePaint.setStrokeCap(Paint.Cap.ROUND);
        edgePaint.setPathEffect(new DashPathEffect(new float[]{dp(5f), dp(4f)}, 0f));
        pulsePaint.setStyle(Paint.Style.FILL);
        nodePaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1.2f));
        titlePaint.setColor(COLOR_TEXT);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setTextSize(sp(10f));
        subtitlePaint.setColor(COLOR_SUBTEXT);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setTextSize(sp(8.5f));
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        updateContentDescription();
    }

    /**
     * Order matters: the description and animation decision both read the new snapshot, and
     * invalidate then redraws with it.
     */
    public void setSnapshot(P2pDiagnosticsSnapshot value, int localBufferPercent) {
        snapshot = value == null ? P2pDiagnosticsSnapshot.empty() : value;
        engineBuffer = localBufferPercent;
        updateContentDescription();
        updateAnimationState();
        invalidate();
    }

    /**
     * Only starts or stops the animator; no redraw is requested, so a stopped view keeps its last
     * frame.
     */
    public void setAnimationEnabled(boolean enabled) {
        animationRequested = enabled;
        updateAnimationState();
    }

    /**
     * Each lifecycle and visibility hook re-runs updateAnimationState, because every condition it
     * checks can change here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimationState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops unconditionally so the animator and its listener do not keep running after the
        // view leaves the window.
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        aggregatedVisible = isVisible;
        updateAnimationState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimationState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Views of 80dp width or 100dp height or less draw nothing, as the layout below needs that
        // much room.
        if (width <= dp(80f) || height <= dp(100f)) return;

        if (!snapshot.available) {
            // Temporarily enlarges and greys the title paint, then restores the 10sp baseline that
            // the node helpers expect.
            titlePaint.setTextSize(sp(12f));
            titlePaint.setColor(COLOR_SUBTEXT);
            canvas.drawText("Telemetria P2P indisponível", width / 2f, height / 2f, titlePaint);
            titlePaint.setTextSize(sp(10f));
            titlePaint.setColor(COLOR_TEXT);
            return;
        }

        float centerX = width / 2f;
        float originatorY = dp(48f);
        // Local node sits at 51% of the height but never above 142dp; for a 400dp-tall view that
        // gives 204dp.
        float localY = Math.max(dp(142f), height * 0.51f);
        float originatorRadius = dp(16f);
        float localRadius = dp(42f);
        float peerRadius = dp(15f);

        // Runs from the bottom of the originator circle to the top of the local circle with no
        // side offset; arrows and dots appear only when connected and the rate is above zero.
        boolean downloadFlowing = snapshot.originatorConnected && snapshot.originatorRxBps > 0L;
        drawEdge(canvas, centerX, originatorY + originatorRadius,
                centerX, localY - localRadius, COLOR_PEER_RX, downloadFlowing, 0f, 0f);

        int topologyPeerCount = snapshot.peers.size();
        int count = Math.min(MAX_VISIBLE_PEERS, topologyPeerCount);
        // With no per-peer list but a positive connected count, one aggregate node is drawn whose
        // peer value is null and which uses snapshot totals.
        if (count == 0 && snapshot.connectedPeers > 0) count = 1;

        // Peers sit on an ellipse around the local node; on a 360dp-wide view radiusX is 136.8dp,
        // above the 86dp floor.
        float radiusX = Math.max(dp(86f), width * 0.38f);
        float radiusY = Math.max(dp(105f), height * 0.34f);
        for (int i = 0; i < count; i++) {
            double radians = Math.toRadians(peerAngle(count, i));
            float x = centerX + (float) Math.cos(radians) * radiusX;
            float y = localY + (float) Math.sin(radians) * radiusY;
            // Keeps nodes 43dp from the side edges so their labels stay on screen, and vertically
            // between 36dp below the originator and enough room above the bottom for two label
            // lines.
            x = Math.max(dp(43f), Math.min(width - dp(43f), x));
            y = Math.max(originatorY + originatorRadius + dp(36f), Math.min(height - peerRadius - dp(27f), y));

            P2pDiagnosticsSnapshot.Peer peer = i < topologyPeerCount
                    ? snapshot.peers.get(i) : null;
            // The aggregate node counts as connected and takes snapshot-wide rates; the rxActive
            // and txActive flags can mark flow even when the sampled rate is zero.
            boolean connected = peer == null || peer.connected;
            long rx = peer == null ? snapshot.peerRxBps : peer.rxBps;
            long tx = peer == null ? snapshot.peerTxBps : peer.txBps;
            boolean rxFlowing = connected && (rx > 0L
                    || (peer != null && peer.rxActive));
            boolean txFlowing = connected && (tx > 0L
                    || (peer != null && peer.txActive));

            // Two edges per peer: peer to local in RX colour and local to peer in TX colour. The
            // phase offsets differ per edge and per index so dots on different edges do not move
            // in step.
            drawEdge(canvas, x, y, centerX, localY, COLOR_PEER_RX, rxFlowing,
                    dp(2.2f), i * 0.17f);
            drawEdge(canvas, centerX, localY, x, y, COLOR_PEER_TX, txFlowing,
                    -dp(2.2f), 0.35f + i * 0.19f);

            String title = peer == null ? "PEERS ×" + snapshot.connectedPeers : peer.shortId();
            String subtitle = peer == null
                    ? (snapshot.usefulPeers + " úteis")
                    : compactTransport(peer.transport);
            // Sending wins over receiving for node colour, and a disconnected peer is always muted
            // whatever its rates.
            int nodeColor = txFlowing ? COLOR_PEER_TX : rxFlowing ? COLOR_PEER_RX : COLOR_MUTED;
            if (!connected) nodeColor = COLOR_MUTED;
            drawPeerNode(canvas, x, y, peerRadius, title, subtitle, nodeColor);
        }
        // Counts peers left out of the fan; nine peers give "+3 peers".
        if (topologyPeerCount > MAX_VISIBLE_PEERS) {
            subtitlePaint.setColor(COLOR_SUBTEXT);
            canvas.drawText("+" + (topologyPeerCount - MAX_VISIBLE_PEERS) + " peers",
                    width - dp(38f), height - dp(7f), subtitlePaint);
        }

        drawOriginatorNode(canvas, centerX, originatorY, originatorRadius,
                snapshot.originatorConnected ? compactRate(snapshot.originatorRxBps) + " ↓" : "desconectado",
                snapshot.originatorConnected ? COLOR_ORIGINATOR : COLOR_MUTED);
        // Buffer shown clamped to 0..100, so 130 reads "buffer 100%".
        drawLocalNode(canvas, centerX, localY, localRadius, "VOCÊ",
                snapshot.selfPeerId,
                engineBuffer < 0 ? "buffer —" : "buffer " + Math.min(100, Math.max(0, engineBuffer)) + "%",
                COLOR_PEER_RX);
    }

    /**
     * Shifts the whole segment sideways by lateralOffset along its unit normal (-dy, dx)/distance;
     * for dx=100, dy=0 and offset 2 the line moves 2px in +y. Segments of 1px or less are skipped,
     * which also avoids dividing by a near-zero distance.
     */
    private void drawEdge(Canvas canvas, float x1, float y1, float x2, float y2,
                          int color, boolean active, float lateralOffset, float phaseOffset) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float distance = (float) Math.hypot(dx, dy);
        if (distance <= 1f) return;
        float px = -dy / distance * lateralOffset;
        float py = dx / distance * lateralOffset;
        float startX = x1 + px;
        float startY = y1 + py;
        float endX = x2 + px;
        float endY = y2 + py;
        edgePaint.setColor(active ? color : COLOR_MUTED);
        edgePaint.setAlpha(active ? 150 : 62);
        canvas.drawLine(startX, startY, endX, endY, edgePaint);

        // Active edges get an arrowhead 72% of the way along and a dot that slides between 16% and
        // 84% of the length.
        if (active) {
            float arrowDx = endX - startX;
            float arrowDy = endY - startY;
            drawArrowHead(canvas,
                    startX + arrowDx * 0.72f,
                    startY + arrowDy * 0.72f,
                    arrowDx,
                    arrowDy,
                    color,
                    190);
            // Modulo wraps phase plus offset back into 0..1; phase 0.8 with offset 0.35 gives
            // 0.15, placing the dot at 0.16 + 0.15 × 0.68 ≈ 26% along.
            float progress = (animationPhase + phaseOffset) % 1f;
            float pulseX = startX + (endX - startX) * (0.16f + progress * 0.68f);
            float pulseY = startY + (endY - startY) * (0.16f + progress * 0.68f);
            pulsePaint.setColor(color);
            pulsePaint.setAlpha(235);
            canvas.drawCircle(pulseX, pulseY, dp(3.4f), pulsePaint);
        }
    }

    /**
     * Builds a triangle whose tip lies 4.5dp ahead of the given point along the edge direction and
     * whose base lies 4.5dp behind it, 9dp wide. It overwrites pulsePaint colour and alpha, so
     * callers must set them again before later pulse drawing.
     */
    private void drawArrowHead(Canvas canvas, float centerX, float centerY,
                               float dx, float dy, int color, int alpha) {
        float length = (float) Math.hypot(dx, dy);
        if (length <= 1f) return;
        float unitX = dx / length;
        float unitY = dy / length;
        float depth = dp(4.5f);
        float halfWidth = dp(4.5f);
        float baseX = centerX - unitX * depth;
        float baseY = centerY - unitY * depth;
        float perpendicularX = -unitY * halfWidth;
        float perpendicularY = unitX * halfWidth;
        arrowPath.reset();
        arrowPath.moveTo(centerX + unitX * depth, centerY + unitY * depth);
        arrowPath.lineTo(baseX + perpendicularX, baseY + perpendicularY);
        arrowPath.lineTo(baseX - perpendicularX, baseY - perpendicularY);
        arrowPath.close();
        pulsePaint.setColor(color);
        pulsePaint.setAlpha(alpha);
        canvas.drawPath(arrowPath, pulsePaint);
    }

    /**
     * Draws a faint halo 5dp beyond the radius, a dark body, a coloured border and an inner dot at
     * 48% of the radius; labels go below and are cut to 78dp and 72dp with fit.
     */
    private void drawPeerNode(Canvas canvas, float x, float y, float radius,
                              String title, String subtitle, int color) {
        pulsePaint.setColor(color);
        pulsePaint.setAlpha(28);
        canvas.drawCircle(x, y, radius + dp(5f), pulsePaint);
        nodePaint.setColor(COLOR_NODE);
        canvas.drawCircle(x, y, radius, nodePaint);
        borderPaint.setColor(color);
        borderPaint.setAlpha(220);
        borderPaint.setStrokeWidth(dp(1.8f));
        canvas.drawCircle(x, y, radius, borderPaint);
        pulsePaint.setColor(color);
        pulsePaint.setAlpha(145);
        canvas.drawCircle(x, y, radius * 0.48f, pulsePaint);
        // Returns the shared border stroke to the 1.2dp baseline after the thicker peer outline.
        borderPaint.setStrokeWidth(dp(1.2f));

        titlePaint.setTextSize(sp(8.5f));
        titlePaint.setColor(COLOR_TEXT);
        canvas.drawText(fit(title, titlePaint, dp(78f)), x, y + radius + dp(13f), titlePaint);
        subtitlePaint.setTextSize(sp(7f));
        subtitlePaint.setColor(color == COLOR_MUTED ? COLOR_SUBTEXT : color);
        canvas.drawText(fit(subtitle, subtitlePaint, dp(72f)), x, y + radius + dp(24f), subtitlePaint);
        titlePaint.setTextSize(sp(10f));
        subtitlePaint.setTextSize(sp(8.5f));
    }

    /**
     * Title goes above the circle and the subtitle below it; unlike peer labels the subtitle is
     * not shortened. Text sizes and title colour are put back to their baselines at the end.
     */
    private void drawOriginatorNode(Canvas canvas, float x, float y, float radius,
                                    String subtitle, int color) {
        titlePaint.setTextSize(sp(9f));
        titlePaint.setColor(color);
        canvas.drawText("ORIGINATOR", x, y - radius - dp(8f), titlePaint);
        pulsePaint.setColor(color);
        pulsePaint.setAlpha(34);
        canvas.drawCircle(x, y, radius + dp(6f), pulsePaint);
        nodePaint.setColor(COLOR_NODE);
        canvas.drawCircle(x, y, radius, nodePaint);
        borderPaint.setColor(color);
        borderPaint.setAlpha(235);
        borderPaint.setStrokeWidth(dp(2f));
        canvas.drawCircle(x, y, radius, borderPaint);
        pulsePaint.setColor(color);
        pulsePaint.setAlpha(175);
        canvas.drawCircle(x, y, radius * 0.55f, pulsePaint);
        borderPaint.setStrokeWidth(dp(1.2f));
        subtitlePaint.setTextSize(sp(7.5f));
        subtitlePaint.setColor(color == COLOR_MUTED ? COLOR_SUBTEXT : color);
        canvas.drawText(subtitle, x, y + radius + dp(13f), subtitlePaint);
        titlePaint.setTextSize(sp(10f));
        titlePaint.setColor(COLOR_TEXT);
        subtitlePaint.setTextSize(sp(8.5f));
    }

    /**
     * Title sits above the centre, the self id just below it and the buffer line under that; the
     * self id is drawn at full length.
     */
    private void drawLocalNode(Canvas canvas, float x, float y, float radius,
                               String title, String subtitle, String bufferLabel, int color) {
        nodePaint.setColor(COLOR_LOCAL);
        canvas.drawCircle(x, y, radius, nodePaint);
        borderPaint.setColor(color);
        borderPaint.setAlpha(230);
        borderPaint.setStrokeWidth(dp(2f));
        canvas.drawCircle(x, y, radius, borderPaint);
        borderPaint.setStrokeWidth(dp(1.2f));
        titlePaint.setTextSize(sp(11.5f));
        canvas.drawText(title, x, y - dp(11f), titlePaint);
        titlePaint.setTextSize(sp(10f));
        subtitlePaint.setTextSize(sp(8f));
        subtitlePaint.setColor(COLOR_TEXT);
        canvas.drawText(subtitle, x, y + dp(4f), subtitlePaint);
        subtitlePaint.setColor(color);
        canvas.drawText(bufferLabel, x, y + dp(20f), subtitlePaint);
        subtitlePaint.setTextSize(sp(8.5f));
    }

    /**
     * Angles are in degrees with 0 pointing right; screen y grows downward, so 90 is straight
     * below the local node and values under 0 or over 180 sit slightly above its centre line. For
     * three peers the fan is 8°, 90° and 172°.
     */
    private static float peerAngle(int count, int index) {
        // Stable layout: the originator stays fixed at top and peers occupy a
        // predictable fan below it.
        float[][] angles = {
                {90f},
                {35f, 145f},
                {8f, 90f, 172f},
                {-12f, 48f, 132f, 192f},
                {-16f, 30f, 90f, 150f, 196f},
                {-20f, 22f, 66f, 114f, 158f, 200f},
        };
        // Count is clamped into 1..MAX_VISIBLE_PEERS and index into the chosen row, so
        // out-of-range input falls back to a defined angle.
        int safeCount = Math.max(1, Math.min(MAX_VISIBLE_PEERS, count));
        int safeIndex = Math.max(0, Math.min(angles[safeCount - 1].length - 1, index));
        return angles[safeCount - 1][safeIndex];
    }

    /**
     * Traffic counts as active when any snapshot-wide rate is positive or any connected peer has
     * an active flag; all five view conditions must also hold for the animator to run.
     */
    private void updateAnimationState() {
        boolean trafficActive = snapshot.originatorRxBps > 0L
                || snapshot.peerRxBps > 0L
                || snapshot.peerTxBps > 0L;
        if (!trafficActive) {
            for (P2pDiagnosticsSnapshot.Peer peer : snapshot.peers) {
                if (peer.connected && (peer.rxActive || peer.txActive)) {
                    trafficActive = true;
                    break;
                }
            }
        }
        if (animationRequested && aggregatedVisible
                && isAttachedToWindow()
                && getWindowVisibility() == VISIBLE
                && isShown()
                && trafficActive) {
            startAnimator();
        } else {
            stopAnimator();
        }
    }

    private void startAnimator() {
        // No-op while running, so repeated calls from lifecycle hooks do not restart the cycle or
        // reset the phase.
        if (animator != null && animator.isStarted()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        // One linear sweep of the dots takes 1650ms and repeats without end until stopAnimator
        // cancels it.
        animator.setDuration(1650L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            animationPhase = (float) animation.getAnimatedValue();
            // Requests a redraw on the next display frame rather than invalidating immediately.
            postInvalidateOnAnimation();
        });
        animator.start();
    }

    /**
     * Cancels and drops listeners so the old animator no longer touches the view; the phase
     * returns to 0 so a restart begins at the edge start.
     */
    private void stopAnimator() {
        if (animator == null) return;
        animator.cancel();
        animator.removeAllUpdateListeners();
        animator = null;
        animationPhase = 0f;
    }

    /**
     * Builds a spoken summary from the same snapshot fields the drawing uses, formatting rates
     * with compactRate.
     */
    private void updateContentDescription() {
        if (!snapshot.available) {
            setContentDescription("Topologia P2P indisponível");
            return;
        }
        setContentDescription("Topologia P2P. Você " + snapshot.selfPeerId
                + ". Originator " + (snapshot.originatorConnected ? "conectado" : "desconectado")
                + ", " + snapshot.connectedPeers + " peers conectados, entrada de peers "
                + compactRate(snapshot.peerRxBps) + ", upload " + compactRate(snapshot.peerTxBps));
    }

    /**
     * Null or blank transports read "aguardando"; otherwise underscores become spaces and text is
     * upper-cased, e.g. "tcp_relay" to "TCP RELAY".
     */
    private static String compactTransport(String transport) {
        if (transport == null || transport.trim().isEmpty()) return "aguardando";
        return transport.replace('_', ' ').toUpperCase(Locale.US);
    }

    /**
     * Converts bytes per second to megabits: 250000 B/s × 8 / 1,000,000 gives "2.0 Mbps". Zero or
     * negative input reads "0 Mbps".
     */
    private static String compactRate(long bytesPerSecond) {
        if (bytesPerSecond <= 0L) return "0 Mbps";
        double mbps = bytesPerSecond * 8.0 / 1_000_000.0;
        return String.format(Locale.US, "%.1f Mbps", mbps);
    }

    /**
     * Drops one character at a time until the text plus an ellipsis fits; at least one character
     * is kept, so very narrow limits can still overflow.
     */
    private static String fit(String value, Paint paint, float maxWidth) {
        if (paint.measureText(value) <= maxWidth) return value;
        int count = value.length();
        while (count > 1 && paint.measureText(value.substring(0, count) + "…") > maxWidth) {
            count--;
        }
        return value.substring(0, Math.max(1, count)) + "…";
    }

    /**
     * Converts density-independent pixels to pixels using the current display density.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Uses scaledDensity, which also includes the user's font scale setting, so labels grow with
     * system text size.
     */
    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
