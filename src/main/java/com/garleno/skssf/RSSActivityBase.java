/*
 * Subclasses supply the feed address, layout and content screen through the abstract getters, and
 * this class drives the rest. onCreate builds the RecyclerView's layout manager, spacing and
 * adapter. onPostCreate then calls refreshFeed, which loads the stored entries into adapter and
 * may start a FetchTask. The task downloads and parses the feed on a background thread, writes the
 * channel, entries and thumbnails through the ContentResolver, and then, on the main thread,
 * clears fetchTask and reloads the entries. The fetchTask field keeps fetches to one at a time,
 * and onDestroy cancels it.
 */
package com.garleno.skssf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the app's RSS screens: lists the stored entries of the screen's feed, newest
 * first, fetches the feed (RSS 2.0) off the main thread into RSSFeedProvider, and opens a tapped
 * entry in the screen's content activity. The channel is stored under the feed's address (its
 * link column).
 */
public abstract class RSSActivityBase extends AndromoActivity implements RssListAdapter.OnItemClickListener {

    /** What a tap on an entry shows. */
    public enum ContentType {
        /** The entry's title, date and content in getContentActivityClass(). */
        SHOW_RSS_CONTENT
    }

    /** Extra of the content activity: the Intent its up button starts (createHomeIntent). */
    static final String EXTRA_HOME_INTENT = "HomeIntent";

    /**
     * Created in onCreate; each loadEntries hands it a new cursor, and onDestroy hands it null.
     */
    RssListAdapter adapter;
    /** The fetch under way, null when there is none. */
    FetchTask fetchTask;

    /** Space around each entry, in dp, with decoration type 1. */
    protected abstract float getDecorationSize();

    /** 0: no decoration; 1: getDecorationSize() dp of space around each entry. */
    protected abstract int getDecorationType();

    /** Spans of a grid when getLayoutMatchNaturalSpanSize() is false. */
    protected abstract int getLayoutColumns();

    /** Whether a grid has as many spans as fit at getLayoutMinSpanSize() dp each. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** The widest a span may grow, in dp; 0: no limit. */
    protected abstract float getLayoutMaxSpanSize();

    /**
     * Upper bound on the spans in landscape, used when the span count follows the screen width.
     */
    protected abstract int getLayoutMaxSpansLandscape();

    /**
     * The same upper bound in portrait.
     */
    protected abstract int getLayoutMaxSpansPortrait();

    /** The narrowest span, in dp. */
    protected abstract float getLayoutMinSpanSize();

    /**
     * Lower bound on the spans, applied after the upper bounds, so it wins where they conflict.
     */
    protected abstract int getLayoutMinSpans();

    /** 0: a list, one entry a row; otherwise a grid. */
    protected abstract int getLayoutStyle();

    /** Whether the user may fetch the feed again (the refresh menu item). */
    protected abstract boolean isRefreshEnabled();

    /** The list's adapter, a RssListAdapter. */
    protected abstract RecyclerView.Adapter createAdapter();

    /** Fills the list's rows. */
    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract Class<?> getContentActivityClass();

    protected abstract ContentType getContentType();

    /**
     * The address fetched; it is also the link under which the feed's channel is stored and found
     * again.
     */
    protected abstract String getFeedUrl();

    protected abstract String getTypeName();

    /**
     * Also reported to analytics as the screen's title.
     */
    protected abstract String getActivityTitle();

    /** Brings the user back to this screen from its content activity. */
    protected abstract Intent createHomeIntent();

    /**
     * Called on the main thread once a fetch ends, whatever its outcome.
     */
    protected abstract void stopRefreshing();

    /**
     * Called when refreshFeed starts a fetch; one stopRefreshing follows unless the screen is
     * destroyed first.
     */
    protected abstract void startRefreshing();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getTypeName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must already hold rss_list when super.onCreate returns, as the list is
        // looked up right after it.
        RecyclerView list = findViewById(R.id.rss_list);
        list.setLayoutManager(createLayoutManager());
        if (getDecorationType() == 1) {
            // Converts dp to pixels: 8 dp at density 2.0 gives 16 px on every side, so
            // neighbouring entries end up 32 px apart.
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = (RssListAdapter) createAdapter();
        list.setAdapter(adapter);
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        if (getLayoutStyle() == 0) {
            return new LinearLayoutManager(this);
        }
        // getLayoutColumns counts only when the span count does not follow the screen width.
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float widthDp = metrics.widthPixels / metrics.density;
            // Example: a 411 dp wide screen with a 120 dp minimum span gives 3 spans; a 200 dp
            // maximum asks for at least ceil(411/200) = 3; a portrait cap of 2 lowers that to 2,
            // and a minimum of 1 leaves 2.
            spans = (int) (widthDp / getLayoutMinSpanSize());
            if (getLayoutMaxSpanSize() > 0) {
                spans = Math.max(spans, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
            }
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            spans = Math.min(spans, landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
            spans = Math.max(spans, getLayoutMinSpans());
        }
        // GridLayoutManager needs at least one span, and this covers zero columns or a zero
        // minimum.
        return new GridLayoutManager(this, Math.max(1, spans));
    }

    /** Once the subclass's onCreate is done: coming back up from an entry shows the stored list, otherwise the feed is fetched too. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        refreshFeed(!getIntent().getBooleanExtra("HomeAsUp", false));
    }

    @Override
    protected void onDestroy() {
        if (fetchTask != null) {
            // cancel(false) lets a running download finish but keeps onPostExecute from running,
            // so neither the reload nor stopRefreshing reaches the destroyed screen.
            fetchTask.cancel(false);
        }
        // Takes the cursor away from the adapter, so the list holds no stored rows past the
        // screen's life.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The visibility is set only when the menu already holds the refresh item at this point.
        MenuItem refresh = menu.findItem(R.id.refresh);
        if (refresh != null) {
            refresh.setVisible(isRefreshEnabled());
        }
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Goes through the same guard as the first load, so a tap while a fetch runs only
            // reloads the stored list.
            refreshFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the stored entries and, when fetch is set and no fetch is under way, fetches the feed. */
    void refreshFeed(boolean fetch) {
        loadEntries();
        // fetchTask is cleared only in onPostExecute, so this check keeps to one fetch at a time.
        if (fetch && fetchTask == null) {
            startRefreshing();
            fetchTask = new FetchTask();
            fetchTask.execute(getFeedUrl());
        }
    }

    /** The stored channel of the feed at url, -1 when there is none. */
    private long findChannel(String url) {
        // Matches the link column against url, which is what FetchTask writes there; if several
        // rows match, the first row's _id is taken.
        Cursor c = getContentResolver().query(RSSFeedContract.Channels.CONTENT_URI, new String[] { "_id" },
                "link=?", new String[] { url }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private void loadEntries() {
        long channel = findChannel(getFeedUrl());
        // With no stored channel the adapter gets null, which is the empty list shown before a
        // first successful fetch.
        adapter.changeCursor(channel < 0 ? null : getContentResolver().query(
                ContentUris.withAppendedId(RSSFeedContract.Entries.LIST_URI, channel), null, null, null, null));
    }

    @Override
    public void onItemClick(long entryId) {
        // A tap does nothing for any other content type.
        if (getContentType() == ContentType.SHOW_RSS_CONTENT) {
            Intent intent = new Intent(this, getContentActivityClass());
            intent.setData(ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, entryId));
            // The content activity's up button uses this Intent to come back here.
            intent.putExtra(EXTRA_HOME_INTENT, createHomeIntent());
            startActivity(intent);
        }
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each time out after 15 seconds with an IOException, which the
        // fetch turns into a failed result.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int status = connection.getResponseCode();
        // Any status but 200 counts as failure, and the connection is released before throwing; on
        // success the caller owns the stream and must close it.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(url + ": HTTP " + status);
        }
        return connection.getInputStream();
    }

    /** The column an item's element goes to, null for the elements not kept. */
    private static String column(String element) {
        // Both author and dc:creator map to author, so an item with both keeps whichever comes
        // later in the document, since ContentValues.put replaces the earlier value.
        String[][] columns = { { "title", "title" }, { "link", "link" }, { "description", "description" },
                { "content:encoded", "content" }, { "pubDate", "pubdate" }, { "guid", "guid" },
                { "author", "author" }, { "dc:creator", "author" } };
        for (String[] pair : columns) {
            if (pair[0].equals(element)) {
                return pair[1];
            }
        }
        return null;
    }

    /** Reads an RSS 2.0 document: the channel's title into channel, each item into items. */
    static void parse(InputStream in, ContentValues channel, List<ContentValues> items)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ContentValues item = null;
        // Only start tags are acted on; text is pulled by nextText, which leaves the parser on the
        // matching end tag, so next() carries on from there.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // Android's parser processes namespaces: the extensions' elements are named here by their usual prefixes;
            // those of other namespaces keep their namespace as prefix, so that no rule below takes them.
            String ns = parser.getNamespace();
            // Example: a thumbnail element in the Media RSS namespace becomes media:thumbnail, an
            // element of any other namespace becomes that namespace, a colon and its name, and
            // plain RSS elements keep their bare name.
            String name = (ns.startsWith("http://search.yahoo.com/mrss") ? "media:"
                    : ns.equals("http://purl.org/rss/1.0/modules/content/") ? "content:"
                    : ns.equals("http://purl.org/dc/elements/1.1/") ? "dc:" : ns.isEmpty() ? "" : ns + ":") + parser.getName();
            // Each item is added to items at its start tag and filled as its child elements come
            // in, until the next item starts.
            if ("item".equals(name)) {
                item = new ContentValues();
                items.add(item);
            } else if (item == null) {
                // Before the first item only the channel's title is kept, the first one met, so a
                // later title such as the channel image's is ignored.
                if ("title".equals(name) && !channel.containsKey("title")) {
                    channel.put("title", parser.nextText().trim());
                }
            } else if ("enclosure".equals(name) || name.startsWith("media:")) {
                // An image enclosure, media:thumbnail or image media:content is the thumbnail.
                String type = parser.getAttributeValue(null, "type");
                String url = parser.getAttributeValue(null, "url");
                // type, url and medium are read as attributes without a namespace; an audio
                // enclosure is therefore skipped, and only the first image found is kept.
                boolean image = "media:thumbnail".equals(name) || (type != null && type.startsWith("image/"))
                        || ("media:content".equals(name) && "image".equals(parser.getAttributeValue(null, "medium")));
                if (image && url != null && !item.containsKey("thumb")) {
                    item.put("thumb", url.trim());
                }
            } else if (column(name) != null) {
                String text = parser.nextText().trim();
                // A date that DateUtil.fromFeedDate cannot convert is dropped, so the entry is
                // stored without pubdate and has_date ends up false.
                if ("pubdate".equals(column(name))) {
                    text = DateUtil.fromFeedDate(text);
                    if (text == null) {
                        continue;
                    }
                }
                item.put(column(name), text);
            }
        }
    }

    /** Fetches the feed, stores its channel and entries and downloads their thumbnails. */
    class FetchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            // Parse and network failures return before anything is written, so the stored entries
            // stay as they were.
            ContentValues channel = new ContentValues();
            List<ContentValues> items = new ArrayList<ContentValues>();
            try {
                InputStream in = open(urls[0]);
                try {
                    parse(in, channel, items);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return false;
            } catch (XmlPullParserException e) {
                return false;
            }
            ContentResolver resolver = getContentResolver();
            // The channel is keyed by the fetched address, not by any link inside the feed.
            channel.put("link", urls[0]);
            channel.put("last_update", DateUtil.now());
            // An existing channel is updated in place, so its _id stays the same for the entries
            // inserted below.
            long channelId = findChannel(urls[0]);
            if (channelId < 0) {
                channelId = ContentUris.parseId(resolver.insert(RSSFeedContract.Channels.CONTENT_URI, channel));
            } else {
                resolver.update(ContentUris.withAppendedId(RSSFeedContract.Channels.CONTENT_URI, channelId),
                        channel, null, null);
            }
            // Runs on the background thread, as saveThumbnail does, so each insert and download
            // blocks only the task.
            for (ContentValues item : items) {
                item.put("channel_id", channelId);
                // has_date records whether a pubdate survived parsing.
                item.put("has_date", item.containsKey("pubdate"));
                Uri entry = resolver.insert(RSSFeedContract.Entries.CONTENT_URI, item);
                // A null Uri means the provider stored no row, so there is no _data path to write
                // a thumbnail to.
                if (entry != null && item.containsKey("thumb")) {
                    saveThumbnail(resolver, entry, item.getAsString("thumb"));
                }
            }
            return true;
        }

        /** Downloads the thumbnail at url into the file at the entry's _data path; a failed download leaves it out. */
        private void saveThumbnail(ContentResolver resolver, Uri entry, String url) {
            String path = null;
            // The _data path is read back from the provider for the new entry; with no path the
            // download is skipped.
            Cursor c = resolver.query(entry, new String[] { "_data" }, null, null, null);
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
            if (TextUtils.isEmpty(path)) {
                return;
            }
            try {
                InputStream in = open(url);
                OutputStream out = new FileOutputStream(path);
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the copy.
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } catch (IOException e) {
                // the entry shows without its thumbnail
            }
        }

        @Override
        protected void onPostExecute(Boolean fetched) {
            // Runs on the main thread; clearing fetchTask lets the next refreshFeed start a new
            // fetch.
            fetchTask = null;
            stopRefreshing();
            if (!fetched) {
                Toast.makeText(RSSActivityBase.this, R.string.rss_fetch_failed, Toast.LENGTH_LONG).show();
            }
            // Reloads even after a failure, so the list shows whatever is stored.
            loadEntries();
        }
    }
}
