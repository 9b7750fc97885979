/*
 * Body for the broker join POST. Gson serializes the public fields by name, so renaming one
 * changes the JSON key the broker receives; the constructor sets every field.
 */
package android.os.enginep2p.post;

public class BrokerJoinRequest {
    public String peerId;
    public String channelId;
    public String streamId;
    public int port;

    public String device;
    public String appVersion;
    public boolean uploadEnabled;

    public BrokerJoinRequest(
            String peerId,
            String channelId,
            String streamId,
            int port,
            String device,
            String appVersion,
            boolean uploadEnabled
    ) {
        this.peerId = peerId;
        this.channelId = channelId;
        this.streamId = streamId;
        this.port = port;

        this.device = device;
        this.appVersion = appVersion;
        this.uploadEnabled = uploadEnabled;
    }
}
