/*
 * Drives RSSFeedProvider through a ContentResolver as the app does, inserting, listing, changing
 * and deleting channels and entries by URI, with entries always listed newest first. Each test
 * registers a fresh provider under the contract's authority. The helpers insert one entry row and
 * read back the title column in cursor order.
 */
package com.garleno.skssf;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registering under AUTHORITY is what makes the resolver route this authority's URIs to
        // the provider.
        Robolectric.buildContentProvider(RSSFeedProvider.class).create(RSSFeedContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Uri entry(long channel, String guid, String title, String pubdate, String thumb) {
        ContentValues v = new ContentValues();
        v.put("channel_id", channel);
        v.put("guid", guid);
        v.put("title", title);
        v.put("pubdate", pubdate);
        v.put("thumb", thumb);
        return resolver.insert(RSSFeedContract.Entries.CONTENT_URI, v);
    }

    private List<String> titles(Uri uri) {
        List<String> out = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        return out;
    }

    @Test
    public void storesChannelsAndEntriesNewestFirst() {
        ContentValues ch = new ContentValues();
        ch.put("title", "Station");
        ch.put("link", "http://localhost/rss.xml");
        Uri channel = resolver.insert(RSSFeedContract.Channels.CONTENT_URI, ch);
        // Inserting the same channel values a second time returns the first row's URI, so no
        // second channel is created.
        assertEquals(channel, resolver.insert(RSSFeedContract.Channels.CONTENT_URI, ch));
        long id = ContentUris.parseId(channel);
        // A channel inserted with no values at all is listed under the title "<Untitled>".
        Uri other = resolver.insert(RSSFeedContract.Channels.CONTENT_URI, new ContentValues());

        Uri older = entry(id, "g1", "Older", "2026-12-09 23:59:59", "");
        // The two pubdates fall on either side of midnight, so the order is checked across a
        // change of day and not only of time.
        Uri newer = entry(id, "g2", "Newer", "2026-12-10 00:00:00", "");
        entry(ContentUris.parseId(other), "g3", "Elsewhere", "2026-12-11 00:00:00", "");

        assertEquals(List.of("Station", "<Untitled>"), titles(RSSFeedContract.Channels.CONTENT_URI));
        assertEquals(List.of("Station"), titles(channel));
        // The plain entries URI lists every channel's entries together, while LIST_URI plus a
        // channel id lists only that channel's.
        assertEquals(List.of("Elsewhere", "Newer", "Older"), titles(RSSFeedContract.Entries.CONTENT_URI));
        assertEquals(List.of("Older"), titles(older));
        Uri list = ContentUris.withAppendedId(RSSFeedContract.Entries.LIST_URI, id);
        assertEquals(List.of("Newer", "Older"), titles(list));

        // The same guid again: the row is updated, not doubled.
        assertEquals(older, entry(id, "g1", "Older", "2026-12-11 12:00:00", ""));
        // The later pubdate given with guid g1 moves Older ahead of Newer in the list.
        assertEquals(List.of("Older", "Newer"), titles(list));

        ContentValues read = new ContentValues();
        read.put("title", "Read");
        assertEquals(1, resolver.update(newer, read, null, null));
        assertEquals(1, resolver.delete(older, null, null));
        assertEquals(List.of("Read"), titles(list));
        // By this point only the renamed Read entry is left in the channel, so deleting by
        // channel_id removes one row.
        assertEquals(1, resolver.delete(RSSFeedContract.Entries.CONTENT_URI, "channel_id=?",
                new String[] { String.valueOf(id) }));
        assertEquals(List.of(), titles(list));
    }

    @Test
    public void anEntryWithoutAChannelIsStoredUnderChannelZero() {
        ContentValues v = new ContentValues();
        v.put("title", "Loose");
        resolver.insert(RSSFeedContract.Entries.CONTENT_URI, v);
        // An entry inserted without channel_id is found again by listing channel 0.
        assertEquals(List.of("Loose"), titles(ContentUris.withAppendedId(RSSFeedContract.Entries.LIST_URI, 0)));
    }

    @Test
    public void opensAnEntrysThumbnailFile() throws Exception {
        Uri e = entry(1L, "g", "With picture", "2026-12-10 00:00:00", "http://localhost/t.png");
        String path;
        // The _data column holds the path of the file the provider opens for this entry's
        // thumbnail, named after the entry's row id.
        try (Cursor c = resolver.query(e, new String[] { "_data" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            path = c.getString(0);
        }
        assertTrue(path.endsWith("thumb_" + ContentUris.parseId(e) + ".bmp"));
        try {
            // The path is known before the file exists, and opening the entry fails with
            // FileNotFoundException until something writes that file.
            resolver.openInputStream(e);
            fail("no file yet");
        } catch (java.io.FileNotFoundException expected) {
        }
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // Once the file holds bytes, opening the entry URI streams exactly those bytes.
        try (InputStream in = resolver.openInputStream(e)) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
        }
    }

    @Test
    public void refusesUnknownUris() {
        // A path the provider does not match, such as /feeds, is refused with
        // IllegalArgumentException by both query and insert.
        Uri unknown = Uri.parse("content://" + RSSFeedContract.AUTHORITY + "/feeds");
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(unknown, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
