/*
 * Holds three string values that Gson maps from JSON keys of the same names, and every getter
 * returns an empty string instead of null.
 */
package android.os.enginep2p.item;

import com.google.gson.annotations.SerializedName;

/**
 * 频道数据项。
 */
public class ChannelBinItem {

    @SerializedName("big")
    private String big;

    @SerializedName("address")
    private String address;

    @SerializedName("init")
    private String init;

    public ChannelBinItem(String big, String address, String init) {
        this.big = big == null ? "" : big;
        this.address = address == null ? "" : address;
        this.init = init == null ? "" : init;
    }

    /**
     * The getters repeat the null check because Gson can build an instance without calling the
     * constructor, which leaves any field missing from the JSON null.
     */
    public String getBig() {
        return big != null ? big : "";
    }

    public String getAddress() {
        return address != null ? address : "";
    }

    public String getInit() {
        return init != null ? init : "";
    }
}
