// Stands in for the Android host's contacts provider (authority com.android.contacts), which the
// system owns and tests do not have. SQLite tables contacts (display_name, photo_uri,
// photo_thumb_uri, starred, ...), data (raw_contact_id = the contact's _id, mimetype, data1..data4)
// and groups; reads of contacts and data see the contact's columns joined in. Phone rows
// (data/phones) are data rows of the phone mimetype: number = data1, type = data2, label = data3,
// normalized_number = data4 (filled in when missing). Selections and sort orders go to SQLite as
// they are given.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider
{
	private static final String[] SCHEMA = {
		"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_uri TEXT, photo_thumb_uri TEXT,"
			+ " photo_id INTEGER, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
			+ " last_time_contacted INTEGER DEFAULT 0, lookup TEXT, in_visible_group INTEGER DEFAULT 1)",
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
			+ " is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)",
		"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, system_id TEXT, account_name TEXT,"
			+ " account_type TEXT, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1, starred INTEGER DEFAULT 0)",
		"CREATE VIEW contacts_view AS SELECT contacts.*, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = contacts._id"
			+ " AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM contacts",
		"CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, data1 AS number, data2 AS type, data3 AS label,"
			+ " data4 AS normalized_number, display_name, photo_uri, photo_thumb_uri, photo_id, starred, times_contacted,"
			+ " last_time_contacted, lookup, in_visible_group FROM data JOIN contacts ON contacts._id = raw_contact_id",
		"CREATE VIEW phone_lookup AS SELECT contact_id AS _id, number, type, label, normalized_number, display_name, photo_uri,"
			+ " photo_thumb_uri, photo_id, starred, lookup, in_visible_group FROM data_view WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'",
	};

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate()
	{
		helper = TelephonyProvider.inMemory(getContext(), SCHEMA);
		return true;
	}

	/** Table (for writes), view (for reads), and the selection with its arguments that the URI adds. */
	private static String[] target(final Uri uri, final List<String> args)
	{
		final List<String> p = uri.getPathSegments();
		final String last = uri.getLastPathSegment();
		if (p.get(0).equals("phone_lookup"))
		{
			// Matches only an exact separator-stripped number in normalized_number; Android's
			// phone lookup compares numbers more loosely.
			args.add(PhoneNumberUtils.stripSeparators(last));
			return new String[]{"data", "phone_lookup", "normalized_number = ?"};
		}
		final boolean byId = TextUtils.isDigitsOnly(last) && p.size() > 1;
		final String where = byId ? "_id = ?" : null;
		if (byId)
		{
			args.add(last);
		}
		switch (p.get(0))
		{
			case "contacts":
				return new String[]{"contacts", "contacts_view", where};
			case "groups":
				return new String[]{"groups", "groups", where};
			case "data":
				if (p.size() > 1 && p.get(1).equals("phones"))
				{
					final String phones = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
					return new String[]{"data", "data_view", where == null ? phones : phones + " AND " + where};
				}
				return new String[]{"data", "data_view", where};
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String and(final String where, final String selection)
	{
		if (TextUtils.isEmpty(selection))
		{
			return where;
		}
		return where == null ? selection : "(" + where + ") AND (" + selection + ")";
	}

	private static String[] args(final List<String> args, final String[] selectionArgs)
	{
		if (selectionArgs != null)
		{
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[0]);
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
	{
		final ArrayList<String> a = new ArrayList<>();
		final String[] t = target(uri, a);
		return helper.getReadableDatabase().query(t[1], projection, and(t[2], selection), args(a, selectionArgs), null, null, sortOrder);
	}

	/**
	 * Inserting into contacts works in this stub, whereas Android's contacts provider refuses
	 * direct inserts into its aggregate contacts table and forms contacts from raw contacts.
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values)
	{
		final String[] t = target(uri, new ArrayList<>());
		final ContentValues row = new ContentValues(values);
		if (uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("phones"))
		{
			row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		}
		if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype")) && !row.containsKey("data4"))
		{
			row.put("data4", PhoneNumberUtils.stripSeparators(row.getAsString("data1")));
		}
		final long id = helper.getWritableDatabase().insertOrThrow(t[0], null, row);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		final ArrayList<String> a = new ArrayList<>();
		final String[] t = target(uri, a);
		final int n = helper.getWritableDatabase().update(t[0], values, and(t[2], selection), args(a, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		final ArrayList<String> a = new ArrayList<>();
		final String[] t = target(uri, a);
		final int n = helper.getWritableDatabase().delete(t[0], and(t[2], selection), args(a, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(final Uri uri)
	{
		// Always null in this stub; Android's contacts provider returns a MIME type for each URI
		// it serves.
		return null;
	}
}
