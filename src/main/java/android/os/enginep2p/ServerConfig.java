package android.os.enginep2p;

/**
 * Connection values of one catalog server. Only servers 2 and 7 exist. Every address of a server
 * hangs off its base URL, which the system property enginep2p.server2.url or enginep2p.server7.url
 * sets; its default channel can be set by enginep2p.server2.channel or enginep2p.server7.channel.
 */
public final class ServerConfig {

    public final String displayName;
    public final String catalogUrl;
    public final String authUrl;
    public final String usuario;
    public final String senha;
    public final String domainSuffix;
    public final String appPackage;
    public final String urlTvbus;
    public final boolean useBinIdentity;
    public final boolean tcpOnly;
    public final boolean kcpOnly;
    /**
     * 0 automatic, 1 to 3 fixed modes; BinP2PEngine refuses anything else.
     */
    public final int peerKeyMode;

    private ServerConfig(int index) {
        String base = stripSlash(System.getProperty("enginep2p.server" + index + ".url",
                "https://server" + index + ".enginep2p.invalid"));
        displayName = "Servidor " + index;
        catalogUrl = base + "/catalog/channels.json";
        authUrl = base + "/auth";
        usuario = "";
        senha = "";
        domainSuffix = hostOf(base);
        appPackage = "android.os.enginep2p";
        urlTvbus = System.getProperty("enginep2p.server" + index + ".channel", base + "/live/default.ts");
        useBinIdentity = true;
        tcpOnly = false;
        kcpOnly = false;
        peerKeyMode = 0;
    }

    /**
     * Returns null for any index that is not a catalog server.
     */
    public static ServerConfig get(int index) {
        return isCatalogServer(index) ? new ServerConfig(index) : null;
    }

    public static boolean isCatalogServer(int index) {
        return index == 2 || index == 7;
    }

    public boolean hasCatalog() {
        return catalogUrl != null && !catalogUrl.isEmpty();
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String hostOf(String url) {
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        String authority = end < 0 ? url.substring(start) : url.substring(start, end);
        int port = authority.lastIndexOf(':');
        return port < 0 ? authority : authority.substring(0, port);
    }
}
