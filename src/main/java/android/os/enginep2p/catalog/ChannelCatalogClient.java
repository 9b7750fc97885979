/*
 * Builds a Retrofit call that downloads the channel catalog from a server's configured catalog
 * URL. fetchChannels checks the config and URL, derives a root base URL and returns a Call that
 * has not run yet; the caller must execute or enqueue it. All calls share one OkHttpClient.
 */
package android.os.enginep2p.catalog;

import android.os.enginep2p.ServerConfig;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Cliente do catálogo remoto.
 */
public final class ChannelCatalogClient {

    /**
     * Connect limit 10 s, read limit 15 s, and 20 s for the whole call.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build();

    private ChannelCatalogClient() { }

    public static Call<List<ChannelCatalogDto>> fetchChannels(ServerConfig config) {
        if (config == null || !config.hasCatalog()) {
            throw new IllegalArgumentException("Servidor sem catalogo configurado");
        }

        // Only https is accepted; an unparseable URL or any other scheme throws
        // IllegalArgumentException.
        HttpUrl url = HttpUrl.parse(config.catalogUrl);
        if (url == null || !"https".equalsIgnoreCase(url.scheme())) {
            throw new IllegalArgumentException("URL de catalogo invalida");
        }

        HttpUrl base = url.newBuilder()
                .encodedPath("/")
                .query(null)
                .fragment(null)
                .build();

        return new Retrofit.Builder()
                .baseUrl(base)
                .client(HTTP)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ChannelCatalogApi.class)
                .getChannels(config.catalogUrl);
    }
}
