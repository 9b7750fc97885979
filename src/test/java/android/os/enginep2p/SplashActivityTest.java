/*
 * Robolectric tests of the splash screen's server choice, run against the loopback stub servers.
 * Clicking server 2 or 7 loads that server's channel catalog and caches it per server through
 * ChannelCatalogStore. The click also stores the choice in ServerSelectionStore, then starts
 * MainActivity with the index as an extra and finishes. A failed load shows a focused retry button
 * and an error status; a retry then succeeds from that server's cache. The server selected at
 * start comes from the intent extra, else from the stored selection.
 */
package android.os.enginep2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.enginep2p.catalog.ChannelCatalogStore;
import android.os.enginep2p.item.ChannelBinItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(EngineTestRunner.class)
public class SplashActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsBothServerChoices() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(ServerConfig.get(2).displayName,
                ((TextView) splash.findViewById(R.id.splash_server_2)).getText().toString());
        assertEquals(ServerConfig.get(7).displayName,
                ((TextView) splash.findViewById(R.id.splash_server_7)).getText().toString());
    }

    @Test
    public void choosingAServerLoadsAndCachesItsCatalogThenOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        splash.findViewById(R.id.splash_server_2).performClick();
        // The activity finishes only after the catalog has loaded, so the main looper is pumped
        // until then, for up to ten seconds.
        TestHost.runUntil(splash::isFinishing, 10_000);

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra(ServerSelectionStore.EXTRA_SERVER_INDEX, -1));
        List<ChannelBinItem> cached = ChannelCatalogStore.load(context, 2);
        // The stub's catalog for server 2 yields two channels. The expected address, built from
        // TestHost.httpBase(), shows that entries point at the stub's plain-http live paths.
        assertEquals(2, cached.size());
        assertEquals("Canal Dois", cached.get(0).getInit());
        assertEquals(TestHost.httpBase() + "/live/canal-dois.ts", cached.get(0).getAddress());
        // Loading server 2 leaves server 7's cache empty, because each server keeps its own list.
        assertTrue(ChannelCatalogStore.load(context, 7).isEmpty());
        assertEquals(2, ServerSelectionStore.load(context));
    }

    @Test
    public void failedLoadUsesTheServersCacheElseShowsRetry() {
        String url = System.getProperty("enginep2p.server7.url");
        // Nothing listens on loopback port 1, so the load for server 7 fails. The old property is
        // put back in finally so that later tests still reach the stub.
        System.setProperty("enginep2p.server7.url", "https://127.0.0.1:1/server7");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            splash.findViewById(R.id.splash_server_7).performClick();
            View retry = splash.findViewById(R.id.splash_retry);
            TestHost.runUntil(() -> retry.getVisibility() == View.VISIBLE, 10_000);
            assertTrue(retry.isFocused());
            assertEquals(splash.getString(R.string.splash_channels_error),
                    ((TextView) splash.findViewById(R.id.splash_status)).getText().toString());
            assertFalse(splash.isFinishing());

            // With a cached list now present for server 7, the retry is expected to open main even
            // though the server is still unreachable.
            ChannelCatalogStore.save(context, 7, Collections.singletonList(
                    new ChannelBinItem("", TestHost.httpBase() + "/live/cached.ts", "Canal em cache")));
            retry.performClick();
            TestHost.runUntil(splash::isFinishing, 10_000);
            assertEquals(7, shadowOf(splash).getNextStartedActivity()
                    .getIntExtra(ServerSelectionStore.EXTRA_SERVER_INDEX, -1));
        } finally {
            System.setProperty("enginep2p.server7.url", url);
        }
    }

    @Test
    public void serverChoiceComesFromTheIntentThenTheStoredSelection() {
        // Before this test saves anything, the stored selection reads as 7.
        assertEquals(7, ServerSelectionStore.load(context));
        // Index 3 has no ServerConfig entry (ServerConfig.get(3) is null below), so save refuses
        // it and returns false.
        assertFalse(ServerSelectionStore.save(context, 3));
        assertTrue(ServerSelectionStore.save(context, 2));

        SplashActivity stored = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(stored.findViewById(R.id.splash_server_2).isSelected());

        Intent intent = new Intent(context, SplashActivity.class)
                .putExtra(ServerSelectionStore.EXTRA_SERVER_INDEX, 7);
        // The intent extra 7 takes precedence over the stored 2.
        SplashActivity fromIntent = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertTrue(fromIntent.findViewById(R.id.splash_server_7).isSelected());
        assertFalse(fromIntent.findViewById(R.id.splash_server_2).isSelected());
        assertNull(ServerConfig.get(3));
    }
}
