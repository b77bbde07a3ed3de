/*
 * Adapts a cursor over entries to a RecyclerView. The count and ids come straight from the cursor,
 * each bind moves the cursor to the row's position and hands it to the binding utils, and taps are
 * reported by entry id. The adapter owns the current cursor and closes it when a new one replaces
 * it. Thumbnail slots are sized once per inflated row from the aspect ratio.
 */
package com.garleno.skssf;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The entries of an RSS list, from a cursor over RSSFeedProvider's entries; the activity's
 * ItemBindingUtils fills each row, and a tap goes to the listener with the entry's id.
 */
public class RssListAdapter extends RecyclerView.Adapter<RssListAdapter.ViewHolder> {

    /** Told of a tap on an entry. */
    public interface OnItemClickListener {
        void onItemClick(long entryId);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View row) {
            super(row);
        }
    }

    private final Context context;
    private final RSSActivityBase activity;
    private final OnItemClickListener listener;
    private final int ratioWidth;
    private final int ratioHeight;
    private Cursor cursor;

    /**
     * aspectRatio ("16:9") is the thumbnails' width to height. Entries keep their ids across a
     * refresh, so with refresh enabled the list keeps its rows in place when reloaded.
     */
    public RssListAdapter(Context context, RSSActivityBase activity, OnItemClickListener listener,
            boolean refreshEnabled, String aspectRatio) {
        this.context = context;
        this.activity = activity;
        this.listener = listener;
        // "16:9" splits into 16 and 9; a string without a colon, or with non-numeric parts, throws
        // here.
        String[] ratio = aspectRatio.split(":");
        ratioWidth = Integer.parseInt(ratio[0].trim());
        ratioHeight = Integer.parseInt(ratio[1].trim());
        setHasStableIds(refreshEnabled);
    }

    /** Shows the entries of c (null: none) and closes the cursor shown before. */
    public void changeCursor(Cursor c) {
        if (cursor != null) {
            cursor.close();
        }
        cursor = c;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No cursor means an empty list rather than an error.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // This moves the shared cursor, so a bind must reposition it before reading, as
        // onBindViewHolder does.
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.rss_row, parent, false);
        ViewGroup.LayoutParams thumbnail = row.findViewById(R.id.rss_thumbnail).getLayoutParams();
        // Uses integer arithmetic on the inflated width: with 16:9, a width of 160 px gives 160 *
        // 9 / 16 = 90 px.
        thumbnail.height = thumbnail.width * ratioHeight / ratioWidth;
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, since the holder may now show a different row
                // than when it was created; NO_POSITION means the row is being removed or the data
                // is changing.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // The listener receives the entry's _id and not the adapter position.
                    listener.onItemClick(getItemId(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        // bindItem reads the cursor's current row, which the move just before selects.
        activity.getItemBindingUtils().bindItem(holder.itemView, cursor);
    }
}
