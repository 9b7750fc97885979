/*
 * Gson shape of one catalog entry: channel id, display name under name.init, big and small logo
 * URLs, and a list of source addresses. A field missing from the JSON stays null or 0.
 */
package android.os.enginep2p.catalog;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ChannelCatalogDto {
    @SerializedName("chid") public int channelId;
    @SerializedName("name") public Name name;
    @SerializedName("logo") public Logo logo;
    @SerializedName("sources") public List<Source> sources;

    public static final class Name {
        @SerializedName("init") public String initial;
    }

    public static final class Logo {
        @SerializedName("image") public Image image;
    }

    public static final class Image {
        @SerializedName("big") public String big;
        @SerializedName("small") public String small;
    }

    public static final class Source {
        @SerializedName("address") public String address;
    }
}
