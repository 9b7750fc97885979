/*
 * Tests two things: the mapping from parsed JSON DTOs to ChannelBinItems, and the per-server
 * catalog store in shared preferences. The mapper should drop entries with no name or no supported
 * address, and drop repeats of an address already taken. It should also trim names and addresses
 * and use the big logo, falling back to the small one. The store keeps one list per known server
 * and drops entries without an address on save. It rejects any save that would leave nothing, and
 * moves an old single-list cache to server 7.
 */
package android.os.enginep2p.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.enginep2p.EngineTestRunner;
import android.os.enginep2p.item.ChannelBinItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(EngineTestRunner.class)
public class ChannelCatalogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mapperKeepsNamedEntriesWithTheFirstSupportedAddressOnce() {
        // Expected outcome by chid: 1 is kept, its rtmp source is skipped so the trimmed tvbus
        // address is taken, and its empty big logo falls back to s.png. 2 is dropped because its
        // address repeats 1's. 3, with an empty name, and 4, with no name, are dropped. 5 is
        // dropped for its ftp address. 6 is kept with its big logo.
        List<ChannelCatalogDto> payload = new Gson().fromJson("["
                + "{\"chid\":1,\"name\":{\"init\":\" Um \"},\"logo\":{\"image\":{\"big\":\"\",\"small\":\"s.png\"}},"
                + "\"sources\":[{\"address\":\"rtmp://x\"},{\"address\":\" tvbus://um \"}]},"
                + "{\"chid\":2,\"name\":{\"init\":\"Dois\"},\"sources\":[{\"address\":\"tvbus://um\"}]},"
                + "{\"chid\":3,\"name\":{\"init\":\"\"},\"sources\":[{\"address\":\"http://tres\"}]},"
                + "{\"chid\":4,\"sources\":[{\"address\":\"http://quatro\"}]},"
                + "{\"chid\":5,\"name\":{\"init\":\"Cinco\"},\"sources\":[{\"address\":\"ftp://cinco\"}]},"
                + "{\"chid\":6,\"name\":{\"init\":\"Seis\"},\"logo\":{\"image\":{\"big\":\"b.png\",\"small\":\"s.png\"}},"
                + "\"sources\":[{\"address\":\"https://seis\"}]}]",
                new TypeToken<List<ChannelCatalogDto>>() { }.getType());

        List<ChannelBinItem> items = ChannelCatalogMapper.toItems(payload);

        assertEquals(2, items.size());
        assertEquals("Um", items.get(0).getInit());
        assertEquals("tvbus://um", items.get(0).getAddress());
        assertEquals("s.png", items.get(0).getBig());
        assertEquals("https://seis", items.get(1).getAddress());
        assertEquals("b.png", items.get(1).getBig());
        // A null payload gives an empty list rather than an exception.
        assertTrue(ChannelCatalogMapper.toItems(null).isEmpty());
    }

    @Test
    public void storeKeepsOneValidListPerCatalogServer() {
        ChannelBinItem seven = new ChannelBinItem(null, "tvbus://sete", "Sete");
        // The item with an empty address is dropped, but the save still succeeds because one valid
        // item is left.
        assertTrue(ChannelCatalogStore.save(context, 7, Arrays.asList(seven, new ChannelBinItem("", "", "Sem endereço"))));
        assertTrue(ChannelCatalogStore.save(context, 2, Collections.singletonList(new ChannelBinItem("", "tvbus://dois", "Dois"))));

        // Server 3 is not a catalog server, so nothing is saved and loading server 3 below stays
        // empty.
        assertFalse(ChannelCatalogStore.save(context, 3, Collections.singletonList(seven)));
        // A list with no valid item fails to save and leaves the earlier list for server 7 in
        // place.
        assertFalse(ChannelCatalogStore.save(context, 7, Collections.singletonList(new ChannelBinItem("", "", ""))));
        List<ChannelBinItem> loaded = ChannelCatalogStore.load(context, 7);
        assertEquals(1, loaded.size());
        assertEquals("tvbus://sete", loaded.get(0).getAddress());
        assertEquals("Dois", ChannelCatalogStore.load(context, 2).get(0).getInit());
        assertTrue(ChannelCatalogStore.load(context, 3).isEmpty());
    }

    @Test
    public void serverSevenMigratesTheLegacyCache() {
        // Writes an old single-list cache under items_v1 with one entry. commit writes it
        // synchronously, before the loads below run.
        context.getSharedPreferences("channel_catalog_cache", Context.MODE_PRIVATE).edit()
                .putString("items_v1", "[{\"big\":\"\",\"address\":\"tvbus://antigo\",\"init\":\"Antigo\"}]")
                .commit();

        // The old list goes only to server 7; server 2 sees none of it.
        assertTrue(ChannelCatalogStore.load(context, 2).isEmpty());
        assertEquals("Antigo", ChannelCatalogStore.load(context, 7).get(0).getInit());
        // Loading server 7 removes the old key once its list has been moved.
        assertFalse(context.getSharedPreferences("channel_catalog_cache", Context.MODE_PRIVATE).contains("items_v1"));
        // The one-argument load reads server 7's list.
        assertEquals("Antigo", ChannelCatalogStore.load(context).get(0).getInit());
    }
}
