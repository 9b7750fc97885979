/*
 * Builds the Retrofit service used to reach the broker, using an OkHttp client whose host lookup
 * falls back through three resolvers. getService caches one Retrofit in a static field, so the
 * base URL of the first call is used for every later call. The client tries the system resolver
 * first, then Cloudflare DNS over HTTPS, then Google DNS over HTTPS. Each DoH resolver reaches its
 * server through literal bootstrap addresses and a separate plain client.
 */
package android.os.enginep2p.post;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class P2pApiClient {

    private static Retrofit retrofit = null;

    public static P2pApiService getService(String baseUrl) {
        if (retrofit == null) {
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }

            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getUnsafeOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        // Each call creates a new service proxy from the shared Retrofit.
        return retrofit.create(P2pApiService.class);
    }

    public static OkHttpClient getUnsafeOkHttpClient() {
        try {
            /**
             * Client base usado pelos resolvedores DoH.
             */
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            // The bootstrap hosts are IP literals, so reaching the DoH server needs no name
            // lookup; getByName parses a literal without querying DNS.
            DnsOverHttps cloudflareDoh = new DnsOverHttps.Builder()
                    .client(httpClient)
                    .url(HttpUrl.get("https://cloudflare-dns.com/dns-query"))
                    .bootstrapDnsHosts(Arrays.asList(
                            InetAddress.getByName("1.1.1.1"),
                            InetAddress.getByName("1.0.0.1")
                    ))
                    .build();

            DnsOverHttps googleDoh = new DnsOverHttps.Builder()
                    .client(httpClient)
                    .url(HttpUrl.get("https://dns.google/dns-query"))
                    .bootstrapDnsHosts(Arrays.asList(
                            InetAddress.getByName("8.8.8.8"),
                            InetAddress.getByName("8.8.4.4")
                    ))
                    .build();

            /**
             * Primeiro tenta DNS normal do Android.
             * Depois tenta Cloudflare DoH pelo IP, depois Google DoH pelo IP.
             */
            Dns bootstrapDns = hostname -> {
                // Every lookup is logged at error level, whether it succeeds or fails.
                Log.e("DNS_FALLBACK", "🔎 Tentando resolver host: " + hostname);

                try {
                    List<InetAddress> systemResult = Dns.SYSTEM.lookup(hostname);
                    Log.e("DNS_FALLBACK", "✅ Resolvido pelo DNS do sistema | host=" + hostname + " | ips=" + systemResult);
                    return systemResult;
                } catch (UnknownHostException systemError) {
                    Log.e("DNS_FALLBACK", "⚠️ DNS do sistema falhou | host=" + hostname + " | erro=" + systemError.getMessage());

                    try {
                        // DoH is tried only after the system resolver throws UnknownHostException;
                        // other exceptions are not caught here and reach the caller.
                        List<InetAddress> cloudflareResult = cloudflareDoh.lookup(hostname);
                        Log.e("DNS_FALLBACK", "✅ Resolvido pelo Cloudflare DoH | host=" + hostname + " | ips=" + cloudflareResult);
                        return cloudflareResult;
                    } catch (UnknownHostException cloudflareError) {
                        Log.e("DNS_FALLBACK", "⚠️ Cloudflare DoH falhou | host=" + hostname + " | erro=" + cloudflareError.getMessage());

                        try {
                            List<InetAddress> googleResult = googleDoh.lookup(hostname);
                            Log.e("DNS_FALLBACK", "✅ Resolvido pelo Google DoH | host=" + hostname + " | ips=" + googleResult);
                            return googleResult;
                        } catch (UnknownHostException googleError) {
                            Log.e("DNS_FALLBACK", "❌ Todos os DNS falharam | host=" + hostname
                                    + " | system=" + systemError.getMessage()
                                    + " | cloudflare=" + cloudflareError.getMessage()
                                    + " | google=" + googleError.getMessage());
                            // Only the Google error is thrown; the system and Cloudflare errors
                            // survive only in the log line above.
                            throw googleError;
                        }
                    }
                }
            };

            // Only this client uses the fallback resolver, and its timeouts are longer than those
            // of the DoH client.
            return new OkHttpClient.Builder()
                    .dns(bootstrapDns)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

        } catch (Exception e) {
            // getByName declares the checked UnknownHostException, so construction is wrapped and
            // any failure surfaces as an unchecked exception.
            throw new RuntimeException("Erro ao criar OkHttpClient inseguro com DNS fallback", e);
        }
    }
}
