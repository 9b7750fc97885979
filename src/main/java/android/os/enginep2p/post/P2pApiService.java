/*
 * Broker endpoints; the leading slash makes Retrofit resolve each path from the host root,
 * dropping any path in the base URL.
 */
package android.os.enginep2p.post;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface P2pApiService {

    @POST("/broker/join")
    Call<BrokerJoinResponse> brokerJoin(
            @Body BrokerJoinRequest request
    );

    @GET("/broker/peers")
    Call<BrokerPeersResponse> brokerPeers(
            @Query("channelId") String channelId,
            @Query("peerId") String peerId
    );
}
