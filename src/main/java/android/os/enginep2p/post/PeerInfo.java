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

        String host = ip.trim();
        // An IPv6 literal goes in brackets, so its colons are not read as the port's.
        return "http://" + (host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + port;
    }
}
