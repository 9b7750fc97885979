package android.os.enginep2p.catalog;

import android.os.enginep2p.item.ChannelBinItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ChannelCatalogMapper {

    private ChannelCatalogMapper() { }

    public static List<ChannelBinItem> toItems(List<ChannelCatalogDto> payload) {
        List<ChannelBinItem> out = new ArrayList<>();
        Set<String> addresses = new LinkedHashSet<>();

        // A null payload gives an empty list, never null.
        if (payload == null) return out;

        for (ChannelCatalogDto dto : payload) {
            if (dto == null || dto.name == null) continue;

            String init = trim(dto.name.initial);
            String address = firstSupportedAddress(dto.sources);
            if (isEmpty(init) || isEmpty(address) || !addresses.add(address)) {
                continue;
            }

            out.add(new ChannelBinItem(readLogo(dto.logo), address, init));
        }

        return out;
    }

    private static String firstSupportedAddress(List<ChannelCatalogDto.Source> sources) {
        if (sources == null) return "";
        for (ChannelCatalogDto.Source source : sources) {
            if (source == null) continue;
            String address = trim(source.address);
            if (address.startsWith("tvbus://")
                    || address.startsWith("http://")
                    || address.startsWith("https://")) {
                return address;
            }
        }
        return "";
    }

    private static String readLogo(ChannelCatalogDto.Logo logo) {
        if (logo == null || logo.image == null) return "";
        String big = trim(logo.image.big);
        // Both logos blank gives "", which the item still accepts.
        return isEmpty(big) ? trim(logo.image.small) : big;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
