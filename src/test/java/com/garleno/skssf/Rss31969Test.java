/*
 * Runs the News screen against a local HttpServer. setUp serves an RSS feed built from items A, C
 * and B, along with a thumbnail image, and a ProxySelector routes requests for port 8117 to that
 * server. Tests launch Rss31969, wait for its background fetch to clear, lay out the list at a
 * fixed size and read the row texts. The feed and its HTTP status are swapped between fetches to
 * test refreshing and a failed fetch.
 */
package com.garleno.skssf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The feed address is the app's own (http://localhost:8117/rss.xml); a ProxySelector sends
 * requests for it to this test's server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class Rss31969Test {
    /**
     * The image bytes the server returns for /thumb.png, which are compared below with what the
     * provider stored.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private HttpServer server;
    private ProxySelector defaultSelector;
    /**
     * Both fields are written on the test thread and read on the server's handler thread, hence
     * volatile.
     */
    private volatile String feed;
    private volatile int status = 200;

    static String item(String title, String date, String thumb) {
        // The guid repeats the title, and the description is escaped HTML whose text the list
        // shows as "About" plus the title.
        return "<item><title>" + title + "</title><guid>" + title + "</guid><pubDate>" + date
                + "</pubDate><description>&lt;p&gt;About " + title + "&lt;/p&gt;</description>"
                + (thumb == null ? "" : "<media:thumbnail url=\"" + thumb + "\"/>") + "</item>";
    }

    static String feed(String... items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Station news</title><link>http://localhost:8117/</link>"
                + String.join("", items) + "</channel></rss>";
    }

    // A is 9 Dec 22:00 UTC, B 9 Dec 23:00 UTC, C 11 Dec: neither the feed's text nor local time orders them.
    static final String A = item("A", "Thu, 10 Dec 2026 01:00:00 +0300", null);
    // B carries an element of another namespace, which is not its title.
    static final String B = item("B", "Wed, 09 Dec 2026 23:00:00 +0000", null)
            .replace("</title>", "</title><itunes:title>Episode 12</itunes:title>");
    static final String C = item("C", "Fri, 11 Dec 2026 08:00:00 GMT", "http://localhost:8117/thumb.png");

    @Before
    public void setUp() throws IOException {
        // The items go in out of date order, so the order the list shows has to come from sorting.
        feed = feed(A, C, B);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/thumb.png") ? PNG : feed.getBytes(StandardCharsets.UTF_8);
            // Only the feed path answers with status; the thumbnail and any other path always
            // answer 200.
            exchange.sendResponseHeaders(path.equals("/rss.xml") ? status : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        defaultSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // A request to port 8117 goes through the server as its HTTP proxy, and every
                // other address is reached directly.
                return List.of(uri.getPort() == 8117 ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        // The default selector is shared by the whole JVM, so it is put back for later tests;
        // stop(0) closes the server without waiting.
        ProxySelector.setDefault(defaultSelector);
        server.stop(0);
    }

    static void awaitFetch(RSSActivityBase activity) throws InterruptedException {
        // At most 400 waits of 25 ms, about 10 s of real time, idling the main looper each time so
        // the fetch's result is delivered.
        for (int i = 0; i < 400 && activity.fetchTask != null; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertNull("fetch finished", activity.fetchTask);
    }

    static List<String> rows(RSSActivityBase activity, int id) {
        RecyclerView list = activity.findViewById(R.id.rss_list);
        // The list is measured and laid out at 480 by 2000 so that it creates its child rows
        // before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private Rss31969 launch() throws InterruptedException {
        Rss31969 activity = Robolectric.buildActivity(Rss31969.class).setup().get();
        awaitFetch(activity);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        return activity;
    }

    @Test
    public void fetchesStoresAndListsNewestFirst() throws Exception {
        Rss31969 activity = launch();
        assertEquals("News", activity.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("C", "B", "A"), rows(activity, R.id.rss_title));
        assertEquals(List.of("About C", "About B", "About A"), rows(activity, R.id.rss_description));
        // Dates are stored as UTC text and shown through displayDate; C's GMT time is stored
        // unchanged.
        assertEquals(RssItemBindingUtils.displayDate("2026-12-11 08:00:00"), rows(activity, R.id.rss_date).get(0));
        RecyclerView list = activity.findViewById(R.id.rss_list);
        View thumb = list.getChildAt(0).findViewById(R.id.rss_thumbnail);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // The thumbnail keeps a 16:9 shape: a width of 320 gives a height of 320 * 9 / 16 = 180.
        assertEquals(thumb.getLayoutParams().width * 9 / 16, thumb.getLayoutParams().height);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.rss_thumbnail).getVisibility());
        // The row's stable item id is the entry's id in the provider, so appending it to the
        // entries URI opens that entry's stored thumbnail.
        try (InputStream in = activity.getContentResolver().openInputStream(
                RSSFeedContract.Entries.CONTENT_URI.buildUpon().appendPath(
                        String.valueOf(list.getChildItemId(list.getChildAt(0)))).build())) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
    }

    @Test
    public void refreshesAndKeepsStoredEntriesWhenTheFetchFails() throws Exception {
        Rss31969 activity = launch();
        feed = feed(item("D", "Sat, 12 Dec 2026 10:00:00 +0000", null), A, B, C);
        // The listener is read from SwipeRefreshLayout's private field, so the refresh runs just
        // as a pull gesture would start it.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
                activity.findViewById(R.id.swipe_container), "mListener");
        pull.onRefresh();
        // onRefresh turns the spinner on straight away, and awaitFetch then waits for the fetch to
        // finish.
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        awaitFetch(activity);
        // The new item D has the latest date, so it goes to the top.
        assertEquals(List.of("D", "C", "B", "A"), rows(activity, R.id.rss_title));

        // Only the feed now answers 500, so the menu refresh fails.
        status = 500;
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertNotNull(activity.fetchTask);
        awaitFetch(activity);
        assertEquals(activity.getString(R.string.rss_fetch_failed), ShadowToast.getTextOfLatestToast());
        // A failed fetch shows a toast and leaves the stored entries in place.
        assertEquals(List.of("D", "C", "B", "A"), rows(activity, R.id.rss_title));
    }

    @Test
    public void tapOpensTheEntryAndUpReturns() throws Exception {
        Rss31969 activity = launch();
        RecyclerView list = activity.findViewById(R.id.rss_list);
        // Called only to lay out the list, so that row 1, entry B, exists to be clicked.
        rows(activity, R.id.rss_title);
        list.getChildAt(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());

        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, open)
                .setup().get();
        assertEquals("B", ((TextView) content.findViewById(R.id.rss_content_title)).getText().toString());
        assertEquals(RssItemBindingUtils.displayDate("2026-12-09 23:00:00"),
                ((TextView) content.findViewById(R.id.rss_content_date)).getText().toString());
        // The description's HTML paragraph is shown as text, and trim drops the whitespace around
        // it.
        assertEquals("About B", ((TextView) content.findViewById(R.id.rss_content_text)).getText().toString().trim());

        assertTrue(shadowOf(content).clickMenuItem(android.R.id.home));
        // Up starts the list screen with an explicit intent and finishes the entry screen.
        Intent home = shadowOf(content).getNextStartedActivity();
        assertEquals(Rss31969.class.getName(), home.getComponent().getClassName());
        assertTrue(content.isFinishing());
        // Back on the list: the stored entries show without a new fetch.
        Rss31969 back = Robolectric.buildActivity(Rss31969.class, home).setup().get();
        // fetchTask is read right after setup, so no fetch was started on this launch.
        assertNull(back.fetchTask);
        assertEquals(List.of("C", "B", "A"), rows(back, R.id.rss_title));
    }
}
