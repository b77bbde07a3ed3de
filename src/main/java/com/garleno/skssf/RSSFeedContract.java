package com.garleno.skssf;

import android.net.Uri;

/** The URIs of RSSFeedProvider's channels and entries. */
public final class RSSFeedContract {

    public static final String AUTHORITY = "com.garleno.skssf.provider.RSSFeed";

    private RSSFeedContract() {
    }

    /** The feeds' channels; channels/# is one channel, entrieslist/# its entries. */
    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private Channels() {
        }
    }

    /** The channels' entries; entries/# is one entry, and its thumbnail file through openFile. */
    public static final class Entries {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
        /** entrieslist/# lists channel #'s entries, newest first. */
        public static final Uri LIST_URI = Uri.parse("content://" + AUTHORITY + "/entrieslist");

        private Entries() {
        }
    }
}
