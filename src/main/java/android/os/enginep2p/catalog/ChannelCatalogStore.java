/*
 * Saves validated channel lists as JSON in a private SharedPreferences file, one key per server
 * id, and reads them back. Ids rejected by ServerConfig.isCatalogServer save nothing and load an
 * empty list. Loading server 7 falls back to the items_v1 key when its own key is empty; a
 * non-empty result is then rewritten under the per-server key and items_v1 is removed. Load
 * returns a new list, never null.
 */
package android.os.enginep2p.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.enginep2p.ServerConfig;
import android.os.enginep2p.item.ChannelBinItem;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** Cache local do catálogo, por servidor. */
public final class ChannelCatalogStore {

    private static final String PREFERENCES = "channel_catalog_cache";
    private static final String KEY_ITEMS_LEGACY = "items_v1";
    private static final String KEY_ITEMS_PREFIX = "items_v2_server_";
    private static final Type ITEM_LIST_TYPE = new TypeToken<List<ChannelBinItem>>() { }.getType();

    private ChannelCatalogStore() { }

    /**
     * The overloads without a server id use server 7.
     */
    public static boolean save(Context context, List<ChannelBinItem> items) {
        return save(context, 7, items);
    }

    public static boolean save(Context context, int serverId, List<ChannelBinItem> items) {
        if (context == null) return false;
        if (!ServerConfig.isCatalogServer(serverId)) return false;
        List<ChannelBinItem> validItems = validate(items);
        // If nothing passes validation, nothing is written, so an empty or broken download cannot
        // wipe an existing cache.
        if (validItems.isEmpty()) return false;
        String json = new Gson().toJson(validItems, ITEM_LIST_TYPE);
        // commit writes synchronously and its success is returned to the caller.
        return preferences(context).edit().putString(keyFor(serverId), json).commit();
    }

    public static List<ChannelBinItem> load(Context context) {
        return load(context, 7);
    }

    public static List<ChannelBinItem> load(Context context, int serverId) {
        if (context == null) return new ArrayList<>();
        if (!ServerConfig.isCatalogServer(serverId)) return new ArrayList<>();
        SharedPreferences preferences = preferences(context);
        String json = preferences.getString(keyFor(serverId), "");
        if (TextUtils.isEmpty(json) && serverId == 7) {
            json = preferences.getString(KEY_ITEMS_LEGACY, "");
        }
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        try {
            List<ChannelBinItem> parsed = validate(new Gson().fromJson(json, ITEM_LIST_TYPE));
            // migra o cache antigo para a chave do servidor
            if (!parsed.isEmpty() && !preferences.contains(keyFor(serverId))) {
                // apply writes in the background; the parsed list is returned without waiting.
                preferences.edit().putString(keyFor(serverId), new Gson().toJson(parsed, ITEM_LIST_TYPE))
                        .remove(KEY_ITEMS_LEGACY).apply();
            }
            return parsed;
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    private static List<ChannelBinItem> validate(List<ChannelBinItem> parsed) {
        List<ChannelBinItem> valid = new ArrayList<>();
        if (parsed == null) return valid;
        for (ChannelBinItem item : parsed) {
            if (item == null) continue;
            // An item needs both a name and an address; its logo may be empty.
            if (TextUtils.isEmpty(item.getInit()) || TextUtils.isEmpty(item.getAddress())) continue;
            valid.add(item);
        }
        return valid;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String keyFor(int serverId) {
        // Server 7 maps to "items_v2_server_7".
        return KEY_ITEMS_PREFIX + serverId;
    }
}
