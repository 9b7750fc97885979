/*
 * Body naming a channel and its source URL; Gson sends the public fields under these names.
 */
package android.os.enginep2p.post;

public class StartSessionRequest {

    public String idChannel;
    public String nameChannel;
    public String sourceUrl;

    public StartSessionRequest(String idChannel, String nameChannel, String sourceUrl) {
        this.idChannel = idChannel;
        this.nameChannel = nameChannel;
        this.sourceUrl = sourceUrl;
    }
}
