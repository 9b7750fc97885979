/*
 * Retrofit endpoint that GETs a JSON array of catalog entries from a full URL given per call.
 */
package android.os.enginep2p.catalog;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ChannelCatalogApi {
    @GET
    Call<List<ChannelCatalogDto>> getChannels(@Url String absolutePath);
}
