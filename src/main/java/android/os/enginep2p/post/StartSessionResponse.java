/*
 * Reply to a session start; isOk needs ok true and a non-blank streamId, so an ok reply without a
 * stream id counts as failed.
 */
package android.os.enginep2p.post;

public class StartSessionResponse {

    public boolean ok;
    public String streamId;
    public String idChannel;
    public String nameChannel;
    public String sourceUrl;

    public boolean created;

    public int blockSize;

    public String blockUrl;
    public String statusUrl;

    public String message;
    public String error;

    public boolean isOk() {
        return ok && streamId != null && !streamId.trim().isEmpty();
    }
}
