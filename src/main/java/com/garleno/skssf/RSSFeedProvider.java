/*
 * Runs an Android content provider that stores RSS channels and entries in a SQLite database and
 * exposes them through six URI patterns. Inserts deduplicate channels by title plus link and
 * entries by guid or by title, thumb and pubdate. Repeat entry inserts rewrite the row only when
 * fields differ, and signal observers only for some of those changes. The nested helper creates
 * and upgrades the schema, sets the shared static thumbnail directory and trims old entries each
 * time it is built. Each new entry gets a `_data` file path in that directory, which openFile
 * serves, so the helper must exist before any entry insert.
 */
package com.garleno.skssf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the base provider's record hooks (insert, update, delete, database helper) and
 * overrides the query, type and file methods.
 */
public class RSSFeedProvider extends
SQLiteContentProvider {

	/**
	 * Schema version 4 here must match the version that onUpgrade asserts.
	 */
	static final class RSSFeedDbHelper extends
	SQLiteOpenHelper {
		RSSFeedDbHelper(
				final Context context) {
			super (context, "rssfeed.db", null, 4);
			// Every thumbnail path and clearThumbnails read this static, so it is set before the
			// database is first opened below.
			RSSFeedProvider.thumbnailDir = context.getExternalCacheDir();
			// Opening the writable database here may run onCreate or onUpgrade before the trim
			// pass reads the tables.
			trimOldEntries();
		}

		/**
		 * Only the directory's direct entries are deleted.
		 */
		private static void clearThumbnails() {
			if (RSSFeedProvider.thumbnailDir.isDirectory()) {
				final String[] files = RSSFeedProvider.thumbnailDir.list();
				for (int i = 0; i < files.length; ++i) {
					new File(RSSFeedProvider.thumbnailDir, files[i]).delete();
				}
			}
		}

		// Keeps only the newest 100 entries of every channel holding more than 200, deleting their cached files too
		private void trimOldEntries() {
			final SQLiteDatabase db = getWritableDatabase();

			Cursor currCh = null;
			Cursor currEntry = null;
			long channel_id;
			long numEntries;
			String sql;

			currCh = db.rawQuery("SELECT * FROM rssfeed_channel", null);
			if (currCh != null && currCh.moveToFirst()) {
				do {
					// Column 0 is `_id` because SELECT * follows the CREATE TABLE column order.
					channel_id = currCh.getLong(0);
					sql = "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id="
							.concat(String.valueOf(channel_id));
					final SQLiteStatement stmt = db.compileStatement(sql);
					numEntries = stmt.simpleQueryForLong();
					stmt.close();
					// Trimming starts above 200 but keeps 100. For example, a channel with 250
					// rows loses its 150 oldest, while one with 180 is left alone until it passes
					// 200 again.
					if (numEntries > 200L) {
						// In SQLite, LIMIT -1 means no limit, so OFFSET 100 selects every row
						// after the 100 highest pubdate values. pubdate is TEXT, so the order is
						// text order.
						sql = "SELECT * FROM rssfeed_entry WHERE _id in( " +
								"SELECT _id FROM rssfeed_entry WHERE channel_id="
								+ channel_id + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
						// The entry cursor is reused across channels, so the previous channel's
						// cursor is closed before it is reassigned.
						if (currEntry != null) {
							currEntry.close();
						}
						currEntry = db.rawQuery(sql, null);
						if (currEntry.moveToFirst()) {
							do {
								final int pathIndex = currEntry.getColumnIndex("_data");
								// getColumnIndex returns -1 when the result has no `_data` column,
								// and the file step is then skipped.
								if (pathIndex != -1) {
									final String path = currEntry.getString(pathIndex);
									final File file = new File(path);
									if (file.exists()) {
										file.delete();
									}
								}
							} while (currEntry.moveToNext());
						}
						// Uses the same subquery as the select above, so the rows removed are
						// those whose files were just deleted. It must run afterwards, or the
						// paths would be gone.
						sql = "DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="
								+ channel_id + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
						db.execSQL(sql);
					}
				} while (currCh.moveToNext());
			}
			if (currCh != null) {
				currCh.close();
			}
			if (currEntry != null) {
				currEntry.close();
			}
		}

		@Override
		public final void onCreate(
				final SQLiteDatabase db) {
			// title and link are each UNIQUE on their own. A channel that repeats only one of them
			// makes db.insert return -1.
			db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");
			// `_data` holds the thumbnail file path that openFileHelper opens for an entry URI.
			db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");
		}

		@Override
		public final void onUpgrade(
				final SQLiteDatabase db,
				final int oldVersion,
				final int newVersion) {
			assert newVersion == 4;
			// Versions 1 to 4 are upgraded in place. Any other old version falls through to
			// dropping and recreating both tables.
			if (newVersion == 4 && oldVersion > 0 && oldVersion <= 4) {
				// Cases fall through, so version 1 gains three columns, 2 gains two and 3 gains
				// one. Version 4 matches no case and is left unchanged. Each SQLException is
				// swallowed, so a column that already exists does not stop the remaining steps.
				switch (oldVersion) {
				case 1: //add column media_link
					// @formatter:off
					try { db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT"); }
					catch (final SQLException e) {}
					// fall through
				case 2: //add column guid
					try { db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT"); }
					catch (final SQLException e) {}
					// fall through
				case 3: //add column last_update
					try { db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT"); }
					catch (final SQLException e) {}
					// @formatter:on
					break;
				} // switch oldVersion
				return;
			}

			// Dropping the tables loses every `_data` path, so the cached files are cleared too
			// before the schema is rebuilt.
			db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
			db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
			RSSFeedDbHelper.clearThumbnails();
			onCreate(db);
		}
	}

	// @formatter:off
	private static final int					CHANNELS			= 1, 
												CHANNEL				= 2,
												ENTRIES				= 3,
												ENTRY				= 4,
												CHANNELS_ENTRIES	= 5,
												CHANNEL_ICON		= 7;
	// @formatter:on
	private static final UriMatcher				uriMatcher;
	/**
	 * With a projection map set, SQLiteQueryBuilder rejects requested columns that are not in it.
	 * Only the list URIs in query set one.
	 */
	private static HashMap<String, String>		channelProjectionMap, entryProjectionMap;
	private static File							thumbnailDir;
	/**
	 * Created lazily by getDatabaseHelper, and one per provider instance.
	 */
	private RSSFeedDbHelper						dbHelper;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.garleno.skssf.provider.RSSFeed", "channels", RSSFeedProvider.CHANNELS);
		uriMatcher.addURI("com.garleno.skssf.provider.RSSFeed", "channels/#", RSSFeedProvider.CHANNEL);
		uriMatcher.addURI("com.garleno.skssf.provider.RSSFeed", "channels/#/icon", RSSFeedProvider.CHANNEL_ICON);
		uriMatcher.addURI("com.garleno.skssf.provider.RSSFeed", "entries", RSSFeedProvider.ENTRIES);
		uriMatcher.addURI("com.garleno.skssf.provider.RSSFeed", "entries/#", RSSFeedProvider.ENTRY);
		// The number in `entrieslist/#` is a channel id, which query uses to filter entries.
		uriMatcher.addURI("com.garleno.skssf.provider.RSSFeed", "entrieslist/#", RSSFeedProvider.CHANNELS_ENTRIES);
		RSSFeedProvider.channelProjectionMap = new HashMap<String, String>();
		RSSFeedProvider.channelProjectionMap.put("_id", "_id");
		RSSFeedProvider.channelProjectionMap.put("title", "title");
		RSSFeedProvider.channelProjectionMap.put("last_update", "last_update");
		RSSFeedProvider.channelProjectionMap.put("link", "link");

		RSSFeedProvider.entryProjectionMap = new HashMap<String, String>();
		RSSFeedProvider.entryProjectionMap.put("_id", "_id");
		RSSFeedProvider.entryProjectionMap.put("channel_id", "channel_id");
		RSSFeedProvider.entryProjectionMap.put("title", "title");
		RSSFeedProvider.entryProjectionMap.put("description", "description");
		RSSFeedProvider.entryProjectionMap.put("summary", "summary");
		RSSFeedProvider.entryProjectionMap.put("content", "content");
		RSSFeedProvider.entryProjectionMap.put("guid", "guid");
		RSSFeedProvider.entryProjectionMap.put("link", "link");
		RSSFeedProvider.entryProjectionMap.put("pubdate", "pubdate");
		RSSFeedProvider.entryProjectionMap.put("updated", "updated");
		RSSFeedProvider.entryProjectionMap.put("author", "author");
		RSSFeedProvider.entryProjectionMap.put("thumb", "thumb");
		RSSFeedProvider.entryProjectionMap.put("has_been_read", "has_been_read");
		RSSFeedProvider.entryProjectionMap.put("last_update", "last_update");
		RSSFeedProvider.entryProjectionMap.put("media_link", "media_link");
		RSSFeedProvider.entryProjectionMap.put("_data", "_data");
	}

	/**
	 * Both title and link must match. Returns the first row's `_id`, or null when no row matches.
	 */
	private static Long findChannelId(
			final SQLiteDatabase db,
			final String title,
			final String link) {
		Long result = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?", new String[] {
				title, link });
			if (cursor.moveToFirst()) {
				result = cursor.getLong(0);
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns null without querying when guid is null or empty. Because insertRecord defaults guid
	 * to "", entries without a guid always skip this lookup.
	 */
	private static Map<String, String> findEntry(
			final SQLiteDatabase db,
			final long channelId,
			final String guid,
			final String title) {

		Map<String, String> item = null;
		Cursor cursor = null;

		if (guid != null && guid.length() > 0) {
			try {
				final List<String> params = new ArrayList<String>();
				params.add(guid);
				params.add(Long.toString(channelId));
				String sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
				if (title != null) {
					params.add(title);
					// A null title is left out of the match instead of being bound, so the lookup
					// uses guid and channel only.
					sql = sql.concat(" AND title=?");
				}
				cursor = db.rawQuery(sql, params.toArray(new String[params.size()]));
				if (cursor.moveToFirst()) {
					final long id = cursor.getLong(0);
					item = new HashMap<String, String>();
					item.put("_id", Long.toString(id));
					// getColumnIndexOrThrow throws if the column is missing. The loop below then
					// stores the same value again.
					item.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));

					// Starts at 1 because `_id` is already stored. Every value is read as a
					// string, so the map holds text even for numeric columns.
					for (int i = 1; i < cursor.getColumnCount(); ++i) {
						item.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return item;
	}

	/**
	 * title, channel and thumb must all match. pubdate joins the match only when it is non-null.
	 */
	private static Map<String, String> findEntryByThumb(
			final SQLiteDatabase db,
			final long channelId,
			final String title,
			final String pubDate,
			final String thumb) {

		Map<String, String> item = null;
		Cursor cursor = null;
		try {
			final List<String> params = new ArrayList<String>();
			params.add(title);
			params.add(Long.toString(channelId));
			params.add(thumb);
			String sql = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
			if (pubDate != null) {
				params.add(pubDate);
				sql = sql.concat(" AND pubdate=?");
			}
			cursor = db.rawQuery(sql, params.toArray(new String[params.size()]));
			if (cursor.moveToFirst()) {
				final long id = cursor.getLong(0);
				item = new HashMap<String, String>();
				item.put("_id", Long.toString(id));
				item.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));

				for (int i = 1; i < cursor.getColumnCount(); ++i) {
					item.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return item;
	}

	/**
	 * Returns true if any listed field differs, checking every field without stopping early. A
	 * value counts as equal only when both are null or equals holds. For example, an existing ""
	 * against an absent key, read as null, counts as changed. Values in `existing` are strings, so
	 * a non-String value in `newItem` never matches.
	 */
	private static boolean hasChanged(
			final Map<String, String> existing,
			final ContentValues newItem,
			final List<String> fields) {
		boolean result = false;
		for (final String field : fields) {
			final Object v1 = existing.get(field);
			final Object v2 = newItem.get(field);
			final boolean bothNull = v1 == v2;
			boolean bothNotNullAndEqual = false;
			if (v1 != null && v2 != null) {
				bothNotNullAndEqual = v1.equals(v2);
			}

			if (!(bothNull || bothNotNullAndEqual)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * For item URIs the id from path segment 1 is ANDed with the caller's clause. For example,
	 * `entries/7` with "has_been_read=0" gives "_id=7 AND (has_been_read=0)".
	 */
	@Override
	public final int updateRecords(
			final Uri url,
			final ContentValues values,
			String where,
			final String[] whereArgs) {
		int count;
		String table;

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		switch (RSSFeedProvider.uriMatcher.match(url)) {
			case CHANNELS:
				table = "rssfeed_channel";
				break;
			case CHANNEL:
				where = "_id=".concat(url.getPathSegments().get(1)) +
						(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
				table = "rssfeed_channel";
				break;
			case ENTRIES:
				table = "rssfeed_entry";
				break;
			case ENTRY:
				where = "_id=".concat(url.getPathSegments().get(1)) +
						(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
				table = "rssfeed_entry";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI ".concat(String.valueOf(url)));
		}

		count = db.update(table, values, where, whereArgs);
		// Observers of the given URI are signalled even when no row was updated.
		notifyChange(url);
		return count;
	}

	/**
	 * Builds the table and where clause the same way as updateRecords, and also signals on the
	 * given URI whatever the count.
	 */
	@Override
	public final int deleteRecords(
			final Uri url,
			String where,
			final String[] whereArgs) {
		int count = 0;
		String table;

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		switch (RSSFeedProvider.uriMatcher.match(url)) {
			case CHANNELS:
				table = "rssfeed_channel";
				break;
			case CHANNEL:
				where = "_id=".concat(url.getPathSegments().get(1)) +
						(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
				table = "rssfeed_channel";
				break;
			case ENTRIES:
				table = "rssfeed_entry";
				break;
			case ENTRY:
				where = "_id=".concat(url.getPathSegments().get(1)) +
						(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
				table = "rssfeed_entry";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI ".concat(String.valueOf(url)));
		}
		count = db.delete(table, where, whereArgs);
		notifyChange(url);
		return count;
	}

	@Override
	public final SQLiteOpenHelper getDatabaseHelper(
			final Context context) {
		if (dbHelper == null) {
			dbHelper = new RSSFeedDbHelper(context);
		}
		return dbHelper;
	}

	/**
	 * has_date is a control flag, not a column. It defaults to true and is removed before any
	 * write. Values are copied into a new ContentValues, so the caller's object is not changed.
	 */
	@Override
	public final Uri insertRecord(
			final Uri url,
			ContentValues initialValues) {

		/* Validate the request... */
		Boolean hasDate = (initialValues != null) ? initialValues.getAsBoolean("has_date") : null;
		if (hasDate == null) {
			hasDate = Boolean.TRUE;
		}
		ContentValues values = null;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		}
		else {
			values = new ContentValues();
		}
		if (values.containsKey("has_date")) {
			values.remove("has_date");
		}

		final int matchResult = RSSFeedProvider.uriMatcher.match(url);

		// both channels and entries
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();

		Long id;
		String table;
		Uri contentUri;
		Map<String, String> existing;
		switch (matchResult) {

		// channel
			case CHANNELS:
				if (!values.containsKey("title")) {
					final Resources r = Resources.getSystem();
					values.put("title", r.getString(android.R.string.untitled));
				}
				if (!values.containsKey("link")) {
					values.put("link", "");
				}
				if (!values.containsKey("last_update")) {
					values.put("last_update", "");
				}
				// An existing channel's URI is returned without writing or signalling observers.
				id = RSSFeedProvider.findChannelId(db, (String) values.get("title"),
						(String) values.get("link"));
				if (id == null) {
					table = "rssfeed_channel";
					final long r = db.insert(table, "title", values);
					if (r < 0) {
						throw new IllegalStateException("could not insert content values: "
								.concat(String.valueOf(values)));
					}
					contentUri = ContentUris.withAppendedId(RSSFeedContract.Channels.CONTENT_URI, r);

					assert contentUri != null;
					notifyChange(contentUri);
					return contentUri;
				}
				contentUri = ContentUris.withAppendedId(RSSFeedContract.Channels.CONTENT_URI, id);
				return contentUri;

			case ENTRIES:

				if (!values.containsKey("channel_id")) {
					// An entry without a channel_id is stored under channel 0.
					values.put("channel_id", 0);
				}
				if (!values.containsKey("title")) {
					final Resources r = Resources.getSystem();
					values.put("title", r.getString(android.R.string.untitled));
				}
				if (!values.containsKey("description")) {
					values.put("description", "");
				}
				if (!values.containsKey("summary")) {
					values.put("summary", "");
				}
				if (!values.containsKey("content")) {
					values.put("content", "");
				}
				if (!values.containsKey("link")) {
					values.put("link", "");
				}
				if (!values.containsKey("pubdate")) {
					values.put("pubdate", DateUtil.now());
				}
				if (!values.containsKey("updated")) {
					values.put("updated", "");
				}
				if (!values.containsKey("thumb")) {
					values.put("thumb", "");
				}
				if (!values.containsKey("has_been_read")) {
					values.put("has_been_read", false);
				}
				// Read after the defaulting above, so a missing updated value counts as "" and
				// gives false.
				final boolean hasUpdated = !values.get("updated").equals("");
				if (!values.containsKey("media_link")) {
					values.put("media_link", "");
				}
				if (!values.containsKey("guid")) {
					values.put("guid", "");
				}
				// Replaced when empty as well as when absent.
				if (!values.containsKey("last_update") || values.get("last_update").equals("")) {
					values.put("last_update", DateUtil.now());
				}

				final long channelId = values.getAsLong("channel_id");
				final String title = (String) values.get("title");
				final String guid = (String) values.get("guid");
				final String thumb = (String) values.get("thumb");

				// Matches by guid first, then falls back to the title, thumb and pubdate lookup.
				existing = RSSFeedProvider.findEntry(db, channelId, guid, title);
				if (existing == null) {
					// When the caller says there is no date, pubdate is dropped from the match, so
					// the row matches whatever pubdate it has stored.
					final String pubDate = hasDate ? (String) values.get("pubdate") : null;
					existing = RSSFeedProvider.findEntryByThumb(db, channelId, title, pubDate, thumb);
				}

				if (existing == null) {
					table = "rssfeed_entry";
					long r = -1;
					try {
						// Inserted first because the thumbnail file name needs the new row id.
						r = db.insert(table, "title", values);
						if (r < 0) {
							throw new IllegalStateException("could not insert content values: "
									.concat(String.valueOf(values)));
						}
						contentUri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, r);

						if (thumb != null && !thumb.equals("")) {
							if (!RSSFeedProvider.thumbnailDir.exists()) {
								RSSFeedProvider.thumbnailDir.mkdirs();
							}
							// For example, row id 42 gives the path thumb_42.bmp inside the
							// thumbnail directory.
							final File file = new File(RSSFeedProvider.thumbnailDir, "thumb_" + r + ".bmp");

							values.put("_data", file.getPath());
						}
						else {
							values.put("_data", "");
						}

						// The second write stores all values again, now including `_data`.
						db.update(table, values, "_id=?", new String[] { String.valueOf(r) });

						assert contentUri != null;
						notifyChange(contentUri);
						return contentUri;
					}
					catch (final Exception e) {
						e.getMessage();
					}
					return null;

				}

				id = null;
				final String existingId = existing.get("_id");
				if (existingId != null) {
					id = Long.parseLong(existingId);
				}

				table = "rssfeed_entry";

				// An entry with a non-empty updated value overwrites the row unconditionally.
				if (hasUpdated && id != null) {
					final String originalUpdated = existing.get("updated");
					final String currentUpdated = (String) values.get("updated");
					contentUri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, id);

					db.update(table, values, "_id=?", new String[] { String.valueOf(id) });

					assert contentUri != null;
					if (originalUpdated != null) {
						originalUpdated.equals(currentUpdated);
					}
					// Signals observers unless the stored updated value equals the new one. A
					// stored "A" against an incoming "A" stays silent, while a stored null always
					// signals.
					if (!(originalUpdated != null && originalUpdated.equals(currentUpdated))) {
						notifyChange(contentUri);
					}

					return contentUri;
				}

				// Changes to these fields rewrite the row and signal observers. Changes to only
				// the extra fields rewrite the row without signalling.
				final List<String> fields = Arrays.asList("title", "pubdate", "updated",
						"thumb", "media_link");
				final boolean basicChanged = RSSFeedProvider.hasChanged(existing, values, fields);
				final List<String> extraFields = Arrays
						.asList("description", "summary",
								"content", "link", "author",
								"last_update");
				final boolean extraChanged = RSSFeedProvider.hasChanged(existing, values, extraFields);
				if (basicChanged || extraChanged) {
					contentUri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, id);
					db.update(table, values, "_id=?", new String[] { String.valueOf(id) });
					assert contentUri != null;
					if (basicChanged) {
						notifyChange(contentUri);
					}
					return contentUri;
				}

				// Nothing differs, so the existing entry's URI is returned without a write.
				contentUri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, id);
				return contentUri;

			default:
				throw new IllegalArgumentException("Unknown URI ".concat(String.valueOf(url)));
		}
	}

	@Override
	public String getType(
			final Uri url) {
		// List URIs map to dir MIME types and single-row URIs to item types. `entrieslist/#`
		// shares the entry list type.
		switch (RSSFeedProvider.uriMatcher.match(url)) {
			case CHANNELS:
				return "vnd.android.cursor.dir/vnd.andromo.rssfeed.channel";
			case CHANNEL:
				return "vnd.android.cursor.item/vnd.andromo.rssfeed.channel";
			case ENTRIES:
				return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";
			case ENTRY:
				return "vnd.android.cursor.item/vnd.andromo.rssfeed.entry";
			case CHANNELS_ENTRIES:
				return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";
			default:
				throw new IllegalArgumentException("Unknown URI ".concat(String.valueOf(url)));
		}
	}

	@Override
	public ParcelFileDescriptor openFile(
			final Uri url,
			final String mode) throws FileNotFoundException {

		ParcelFileDescriptor fd = null;
		final int matchResult = RSSFeedProvider.uriMatcher.match(url);
		// Only `entries/#` is accepted. openFileHelper opens the path stored in that row's `_data`
		// column.
		if (matchResult != RSSFeedProvider.ENTRY) {
			throw new IllegalArgumentException("openFile only supported for entry id");
		}

		try {
			fd = openFileHelper(url, mode);
		}
		catch (final FileNotFoundException e) {
			// The rethrown exception has no message.
			throw new FileNotFoundException();
		}
		return fd;
	}

	@Override
	public Cursor query(
			final Uri url,
			final String[] projection,
			final String selection,
			final String[] selectionArgs,
			final String sortOrder) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String defaultSort;

		// Item URIs set no projection map, so callers may request any column there.
		switch (RSSFeedProvider.uriMatcher.match(url)) {
			case CHANNELS:
				qb.setTables("rssfeed_channel");
				qb.setProjectionMap(RSSFeedProvider.channelProjectionMap);
				defaultSort = null;
				break;
			case CHANNEL:
				qb.setTables("rssfeed_channel");
				// appendWhere is ANDed with the caller's selection when the query is built.
				qb.appendWhere("_id=".concat(url.getPathSegments().get(1)));
				defaultSort = null;
				break;
			case ENTRIES:
				qb.setTables("rssfeed_entry");
				qb.setProjectionMap(RSSFeedProvider.entryProjectionMap);
				defaultSort = "pubdate DESC";
				break;
			case ENTRY:
				qb.setTables("rssfeed_entry");
				qb.appendWhere("_id=".concat(url.getPathSegments().get(1)));
				defaultSort = null;
				break;
			case CHANNELS_ENTRIES:
				qb.setTables("rssfeed_entry");
				qb.appendWhere("channel_id=".concat(url.getPathSegments().get(1)));
				qb.setProjectionMap(RSSFeedProvider.entryProjectionMap);
				defaultSort = "pubdate DESC";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI ".concat(String.valueOf(url)));
		}
		// An empty or null sortOrder falls back to the per-URI default, which is pubdate DESC for
		// entry lists and none otherwise.
		final String orderBy = TextUtils.isEmpty(sortOrder) ? defaultSort : sortOrder;

		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what url to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), url);
		return c;
	}
}
