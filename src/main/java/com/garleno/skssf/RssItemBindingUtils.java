/*
 * Binds one entries cursor row to a list row view and holds the date and HTML helpers that the
 * detail screen shares. The thumbnail is fetched for each row by building the entry's URI from its
 * _id and opening it as a stream, so the provider serves the file.
 */
package com.garleno.skssf;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Fills an RSS row (layout rss_row): title, date, description as plain text, and the thumbnail
 * read through RSSFeedProvider's openFile; a row without one shows no picture.
 */
public class RssItemBindingUtils extends ItemBindingUtils {

    /**
     * Reads only the cursor's current row, so the caller must move the cursor first. The
     * description's HTML is parsed and then turned back into a plain string, so tags and entities
     * are gone, and trim drops the leading and trailing line breaks that parsing adds around
     * blocks.
     */
    @Override
    public void bindItem(View row, Cursor entry) {
        ((TextView) row.findViewById(R.id.rss_title)).setText(entry.getString(entry.getColumnIndexOrThrow("title")));
        ((TextView) row.findViewById(R.id.rss_date)).setText(
                displayDate(entry.getString(entry.getColumnIndexOrThrow("pubdate"))));
        ((TextView) row.findViewById(R.id.rss_description)).setText(
                fromHtml(entry.getString(entry.getColumnIndexOrThrow("description"))).toString().trim());
        Uri uri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI,
                entry.getLong(entry.getColumnIndexOrThrow("_id")));
        Bitmap thumbnail = loadThumbnail(row.getContext(), uri);
        ImageView image = row.findViewById(R.id.rss_thumbnail);
        image.setImageBitmap(thumbnail);
        // A missing file or undecodable data yields null, and GONE then frees the picture's space
        // in the row.
        image.setVisibility(thumbnail == null ? View.GONE : View.VISIBLE);
    }

    /** A stored date (DateUtil's form) in the user's local form. */
    static String displayDate(String stored) {
        // A null or unparsable stored date gives "" instead of an exception.
        Date date = stored == null ? null : DateUtil.parse(stored);
        // The date uses MEDIUM style and the time SHORT style, in the device's default locale.
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    @SuppressWarnings("deprecation")
    static CharSequence fromHtml(String html) {
        // Null becomes "", so callers may pass a missing column's value straight through.
        return Html.fromHtml(html == null ? "" : html);
    }

    /** The entry's thumbnail file, null when it has none (yet). */
    static Bitmap loadThumbnail(Context context, Uri entry) {
        try {
            InputStream in = context.getContentResolver().openInputStream(entry);
            try {
                // decodeStream returns null rather than throwing when the bytes are not an image.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing thumbnail file surfaces as FileNotFoundException, which is an IOException,
            // and is treated as no picture.
            return null;
        }
    }
}
