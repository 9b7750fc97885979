/*
 * Keeps the chosen catalog server index in private shared preferences so it survives restarts.
 * Both load and save reject any index that ServerConfig.isCatalogServer refuses, and load falls
 * back to index 7 for a null context, an unset key or a stored value that is no longer accepted.
 */
package android.os.enginep2p;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists the user-selected server before the catalog has been loaded. */
public final class ServerSelectionStore {

    public static final String EXTRA_SERVER_INDEX = "enginep2p.server_index";

    private static final String PREFERENCES = "server_selection";
    private static final String KEY_SELECTED_SERVER = "selected_server_v1";

    private ServerSelectionStore() {}

    public static int load(Context context) {
        if (context == null) {
            return 7;
        }
        int serverIndex = preferences(context).getInt(
                KEY_SELECTED_SERVER,
                7
        );
        return ServerConfig.isCatalogServer(serverIndex)
                ? serverIndex
                : 7;
    }

    public static boolean save(Context context, int serverIndex) {
        if (context == null || !ServerConfig.isCatalogServer(serverIndex)) {
            return false;
        }
        // commit writes synchronously and its boolean is returned, so the caller learns whether
        // the value reached storage.
        return preferences(context).edit()
                .putInt(KEY_SELECTED_SERVER, serverIndex)
                .commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
