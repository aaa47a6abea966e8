/*
 * Stand-in for the MMS library's SqliteWrapper under its short name, handing on to the framework's
 * com.google.android.mms.util.SqliteWrapper. There is no context here: a low-storage SQLite error,
 * which the framework would toast, comes out as an exception instead.
 */
package com.google.a.a.c;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.mms.util.SqliteWrapper;

public final class w
{
	private w()
	{
	}

	/** Queries; null when the provider fails or is missing. */
	public static Cursor a(final ContentResolver resolver, final Uri uri, final String[] projection,
		final String selection, final String[] selectionArgs, final String sortOrder)
	{
		return SqliteWrapper.query(null, resolver, uri, projection, selection, selectionArgs, sortOrder);
	}

	/** Updates; the number of rows changed, -1 when the provider fails. */
	public static int a(final ContentResolver resolver, final Uri uri, final ContentValues values,
		final String where, final String[] selectionArgs)
	{
		return SqliteWrapper.update(null, resolver, uri, values, where, selectionArgs);
	}
}
