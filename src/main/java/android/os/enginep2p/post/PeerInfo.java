package android.os.enginep2p.post;

public class PeerInfo {
    public String peerId;
    public String channelId;
    public String streamId;

    public String ip;
    public int port;

    public boolean uploadEnabled;

    public String getBaseUrl() {
        if (ip == null || ip.trim().isEmpty() || port <= 0) {
            return null;
        }

        return "http://" + ip.trim() + ":" + port;
    }
}
