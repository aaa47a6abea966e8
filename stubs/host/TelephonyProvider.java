// Stands in for the Android host's telephony provider (authorities sms, mms and mms-sms), which
// the system owns and tests do not have. One SQLite database holds the tables the host keeps
// (threads, canonical_addresses, sms, pdu, part, addr). Selections and sort orders go to SQLite
// as they are given.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class TelephonyProvider extends ContentProvider
{
	private static final String[] SCHEMA = {
		"CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
			+ " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0,"
			+ " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)",
		"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
		"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
			+ " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
			+ " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
			+ " sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
		"CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
			+ " msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER,"
			+ " m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER,"
			+ " st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
			+ " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
			+ " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)",
		"CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
			+ " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
		"CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER, address TEXT,"
			+ " type INTEGER, charset INTEGER)",
		// a thread's messages, as content://mms-sms/conversations/ID gives them
		"CREATE VIEW conversation AS SELECT _id, 'sms' AS transport_type, thread_id, address, body, date, date AS normalized_date,"
			+ " date_sent, read, status, type, NULL AS msg_box, NULL AS m_type, NULL AS sub, NULL AS ct_t, error_code, locked,"
			+ " sub_id, seen FROM sms UNION ALL SELECT _id, 'mms', thread_id, NULL, NULL, date, date * 1000, date_sent, read, st,"
			+ " NULL, msg_box, m_type, sub, ct_t, NULL, locked, sub_id, seen FROM pdu",
		// message texts for content://mms-sms/search, dates in milliseconds
		"CREATE VIEW search AS SELECT _id, thread_id, address, body, date, type, 'sms' AS transport_type FROM sms WHERE type != 3"
			+ " UNION ALL SELECT pdu._id, pdu.thread_id, NULL, part.text, pdu.date * 1000, NULL, 'mms' FROM pdu"
			+ " JOIN part ON part.mid = pdu._id WHERE part.ct = 'text/plain'",
		"CREATE TRIGGER sms_thread AFTER INSERT ON sms BEGIN UPDATE threads SET date = new.date, snippet = new.body,"
			+ " message_count = message_count + 1 WHERE _id = new.thread_id; END",
		"CREATE TRIGGER pdu_thread AFTER INSERT ON pdu BEGIN UPDATE threads SET date = new.date * 1000, snippet = new.sub,"
			+ " message_count = message_count + 1 WHERE _id = new.thread_id; END",
	};

	private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
	private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

	private SQLiteOpenHelper helper;

	/** Where a URI points: a table or view, the rows it selects, and the values an insert adds. */
	private static final class Target
	{
		String table;
		String where;
		final ArrayList<String> args = new ArrayList<>();
		final ContentValues preset = new ContentValues();

		Target(final String table)
		{
			this.table = table;
		}

		Target filter(final String column, final String value)
		{
			where = (where == null ? "" : where + " AND ") + column + " = ?";
			args.add(value);
			preset.put(column, value);
			return this;
		}

		String selection(final String selection)
		{
			if (TextUtils.isEmpty(selection))
			{
				return where;
			}
			return where == null ? selection : "(" + where + ") AND (" + selection + ")";
		}

		String[] args(final String[] selectionArgs)
		{
			final ArrayList<String> all = new ArrayList<>(args);
			if (selectionArgs != null)
			{
				all.addAll(Arrays.asList(selectionArgs));
			}
			return all.toArray(new String[0]);
		}
	}

	@Override
	public boolean onCreate()
	{
		helper = inMemory(getContext(), SCHEMA);
		return true;
	}

	/** A database in memory, made from the schema's statements; the contacts stand-in keeps its own the same way. */
	static SQLiteOpenHelper inMemory(final Context context, final String[] schema)
	{
		return new SQLiteOpenHelper(context, null, null, 1)
		{
			@Override
			public void onCreate(final SQLiteDatabase db)
			{
				for (final String sql : schema)
				{
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
			{
			}
		};
	}

	private static Target target(final Uri uri)
	{
		final List<String> p = uri.getPathSegments();
		final String first = p.isEmpty() ? "" : p.get(0);
		final String last = p.isEmpty() ? "" : p.get(p.size() - 1);
		switch (uri.getAuthority())
		{
			case "sms":
			{
				final Target t = new Target("sms");
				if (SMS_BOXES.indexOf(first) > 0)
				{
					t.filter("type", Integer.toString(SMS_BOXES.indexOf(first)));
				}
				return TextUtils.isDigitsOnly(last) && !last.isEmpty() ? t.filter("_id", last) : t;
			}
			case "mms":
			{
				if (p.size() == 2 && p.get(1).equals("part"))
				{
					return new Target("part").filter("mid", first);
				}
				if (p.size() >= 2 && p.get(1).equals("addr"))
				{
					return new Target("addr").filter("msg_id", first);
				}
				final Target t = new Target(first.equals("part") ? "part" : "pdu");
				if (MMS_BOXES.indexOf(first) > 0)
				{
					t.filter("msg_box", Integer.toString(MMS_BOXES.indexOf(first)));
				}
				return TextUtils.isDigitsOnly(last) && !last.isEmpty() ? t.filter("_id", last) : t;
			}
			default:
				switch (first)
				{
					case "conversations":
						return p.size() == 1 ? new Target("threads") : new Target("conversation").filter("thread_id", p.get(1));
					case "canonical-addresses":
						return new Target("canonical_addresses");
					case "canonical-address":
						return new Target("canonical_addresses").filter("_id", p.get(1));
					case "search":
					{
						final Target t = new Target("search");
						t.where = "body LIKE ?";
						t.args.add("%" + uri.getQueryParameter("pattern") + "%");
						return t;
					}
					default:
						throw new IllegalArgumentException("Unknown URI " + uri);
				}
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
	{
		final SQLiteDatabase db = helper.getWritableDatabase();
		if ("threadID".equals(uri.getLastPathSegment()))
		{
			final long id = getOrCreateThread(db, uri.getQueryParameters("recipient"));
			return db.rawQuery("SELECT _id FROM threads WHERE _id = ?", new String[]{Long.toString(id)});
		}
		final Target t = target(uri);
		final String order = sortOrder == null && t.table.equals("search") ? "date DESC" : sortOrder;
		return db.query(t.table, projection, t.selection(selection), t.args(selectionArgs), null, null, order);
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values)
	{
		final SQLiteDatabase db = helper.getWritableDatabase();
		final Target t = target(uri);
		final ContentValues row = new ContentValues(values);
		row.putAll(t.preset);
		row.remove("_id");
		if (!row.containsKey("thread_id") && row.containsKey("address") && t.table.equals("sms"))
		{
			row.put("thread_id", getOrCreateThread(db, Arrays.asList(row.getAsString("address"))));
		}
		// An sms row inserted without a date keeps a null date here, and the sms_thread trigger
		// then sets the thread's date to null; the host provider fills in the current time
		// instead.
		final long id = db.insertOrThrow(t.table, null, row);
		getContext().getContentResolver().notifyChange(uri, null);
		if (t.table.equals("part"))
		{
			return Uri.parse("content://mms/part/" + id);
		}
		return ContentUris.withAppendedId(t.table.equals("addr") ? uri : Uri.parse("content://" + uri.getAuthority()), id);
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		final Target t = target(uri);
		final int n = helper.getWritableDatabase().update(t.table, values, t.selection(selection), t.args(selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	/** Deleting content://mms-sms/conversations/ID deletes the thread with its messages. */
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		final SQLiteDatabase db = helper.getWritableDatabase();
		final Target t = target(uri);
		int n;
		if (t.table.equals("conversation"))
		{
			final String[] args = t.args(selectionArgs);
			n = db.delete("sms", t.selection(selection), args) + db.delete("pdu", t.selection(selection), args);
			db.delete("threads", "_id = ?", new String[]{args[0]});
		}
		else
		{
			n = db.delete(t.table, t.selection(selection), t.args(selectionArgs));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	/** Part data (content://mms/part/ID) lives in a file named in the part's _data. */
	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException
	{
		final String id = uri.getLastPathSegment();
		// The part's file is always named from the ID under the cache directory, and any path
		// already in _data is overwritten. The file is opened even when no part row has that ID,
		// since the update then changes no rows. The host provider instead opens the path stored
		// in the row's _data and throws FileNotFoundException when no single row matches.
		final File file = new File(getContext().getCacheDir(), "part_" + id);
		final ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		helper.getWritableDatabase().update("part", values, "_id = ?", new String[]{id});
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(final Uri uri)
	{
		// Every URI gets a null type in this stub, unlike the host provider, which reports a MIME
		// type for the URIs it serves.
		return null;
	}

	/** The thread whose recipients are these addresses, created with their canonical addresses when missing. */
	private static long getOrCreateThread(final SQLiteDatabase db, final List<String> recipients)
	{
		final TreeSet<Long> ids = new TreeSet<>();
		for (final String r : recipients)
		{
			final String address = r.contains("@") ? r.trim() : PhoneNumberUtils.stripSeparators(r);
			final ContentValues values = new ContentValues();
			values.put("address", address);
			ids.add(find(db, "canonical_addresses", "address", address, values));
		}
		final String recipientIds = TextUtils.join(" ", ids);
		final ContentValues values = new ContentValues();
		values.put("recipient_ids", recipientIds);
		values.put("date", System.currentTimeMillis());
		return find(db, "threads", "recipient_ids", recipientIds, values);
	}

	private static long find(final SQLiteDatabase db, final String table, final String column, final String value, final ContentValues values)
	{
		try (Cursor c = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{value}, null, null, null))
		{
			// An address matches only a canonical address with exactly the same text after
			// separators are stripped, whereas the host provider compares phone numbers loosely,
			// so numbers written differently get separate entries and threads here.
			return c.moveToFirst() ? c.getLong(0) : db.insertOrThrow(table, null, values);
		}
	}
}
