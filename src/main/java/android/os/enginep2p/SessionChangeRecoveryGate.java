/*
 * Tracks numbered session-change notifications through pending, in-flight and handled stages, so
 * each sequence starts at most one recovery. observe records a notification and onBuffering turns
 * it into RECOVER or EXPIRED. After RECOVER the caller reports either onStartRejected, which puts
 * the sequence back as pending, or onRecoveryReady, which marks it handled.
 */
package android.os.enginep2p;

/**
 * One-shot recovery gate for session-change notifications.
 *
 * A notified sequence triggers recovery only when a buffering interruption
 * occurs inside the recovery window after the notification; otherwise it expires.
 */
final class SessionChangeRecoveryGate {

    enum Decision {
        NONE,
        RECOVER,
        IN_FLIGHT,
        EXPIRED
    }

    private final long recoveryWindowMs;

    private long handledSequence;
    private long pendingSequence;
    private long pendingAtMs = -1L;
    private long recoveringSequence;
    private long recoveringAtMs = -1L;
    private boolean recoveryInFlight;

    SessionChangeRecoveryGate(long recoveryWindowMs) {
        if (recoveryWindowMs <= 0L) {
            throw new IllegalArgumentException("recoveryWindowMs must be positive");
        }
        this.recoveryWindowMs = recoveryWindowMs;
    }

    synchronized boolean observe(boolean active, long sequence, long notifiedAtMs) {
        if (!active || sequence <= 0L) return false;
        // Sequences at or below the handled mark, or ones already pending or recovering, are
        // ignored. Any other positive sequence replaces the pending one.
        if (sequence <= handledSequence || sequence == pendingSequence
                || sequence == recoveringSequence) {
            return false;
        }
        pendingSequence = sequence;
        pendingAtMs = notifiedAtMs;
        return true;
    }

    synchronized Decision onBuffering(long now) {
        if (recoveryInFlight) return Decision.IN_FLIGHT;
        if (pendingSequence <= handledSequence || pendingAtMs < 0L) {
            return Decision.NONE;
        }
        long sequence = pendingSequence;
        long notifiedAt = pendingAtMs;
        pendingSequence = 0L;
        pendingAtMs = -1L;
        // The pending slot is cleared before the window check, so a sequence is consumed either
        // way. With a 5000 ms window and a notification at 1000, buffering at 4000 recovers, while
        // buffering at 7000 (a gap of 6000) expires, as does a clock reading earlier than 1000.
        if (now < notifiedAt || now - notifiedAt > recoveryWindowMs) {
            handledSequence = Math.max(handledSequence, sequence);
            return Decision.EXPIRED;
        }
        recoveringSequence = sequence;
        recoveringAtMs = notifiedAt;
        recoveryInFlight = true;
        return Decision.RECOVER;
    }

    synchronized void onStartRejected() {
        if (!recoveryInFlight) return;
        // The rejected sequence is restored only when no newer one was observed meanwhile, and it
        // keeps its original notification time.
        if (recoveringSequence > pendingSequence) {
            pendingSequence = recoveringSequence;
            pendingAtMs = recoveringAtMs;
        }
        recoveringSequence = 0L;
        recoveringAtMs = -1L;
        recoveryInFlight = false;
    }

    synchronized long onRecoveryReady() {
        // Returns 0 when nothing was recovering, and in that case handledSequence is left
        // unchanged.
        long accepted = recoveringSequence;
        handledSequence = Math.max(handledSequence, accepted);
        recoveringSequence = 0L;
        recoveringAtMs = -1L;
        recoveryInFlight = false;
        return accepted;
    }

    synchronized long pendingSequence() {
        return pendingSequence;
    }

    synchronized long recoveringSequence() {
        return recoveringSequence;
    }

    synchronized void reset() {
        handledSequence = 0L;
        pendingSequence = 0L;
        pendingAtMs = -1L;
        recoveringSequence = 0L;
        recoveringAtMs = -1L;
        recoveryInFlight = false;
    }
}
