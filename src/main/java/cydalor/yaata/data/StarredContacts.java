/*
 * Reads the starred phone numbers from the contacts provider into ChatInfo entries sorted by
 * display name, each with a picture. getStarred holds the instance lock for the whole read, while
 * the volatile loading flag lets other threads ask isLoading whether a read is under way without
 * taking that lock.
 */
package cydalor.yaata.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;

import cydalor.yaata.chat.ChatInfo;

/**
 * The starred contacts' numbers, each with a photo (the contact's, or a made one).
 */
public final class StarredContacts
{
	private static final StarredContacts instance = new StarredContacts();

	private volatile boolean loading;

	public static StarredContacts getInstance()
	{
		return instance;
	}

	/** True while getStarred reads the provider. */
	public boolean isLoading()
	{
		return loading;
	}

	/** Reads the starred contacts, one entry per number, by name. */
	public synchronized ArrayList<ChatInfo> getStarred(final Context context)
	{
		loading = true;
		final ArrayList<ChatInfo> starred = new ArrayList<>();
		try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI}, Phone.STARRED + " = 1", null, Phone.DISPLAY_NAME + " ASC"))
		{
			while (cursor != null && cursor.moveToNext())
			{
				final ChatInfo contact = new ChatInfo();
				contact.name = cursor.getString(0);
				contact.address = ChatInfo.normalizeAddress(cursor.getString(1));
				// Numbers that normalise to empty are dropped, as is any entry that ChatInfo's
				// equals finds equal to one already added.
				if (TextUtils.isEmpty(contact.address) || starred.contains(contact))
				{
					continue;
				}
				if (!TextUtils.isEmpty(cursor.getString(2)))
				{
					contact.photo = BitmapUtils.loadBitmap(context, Uri.parse(cursor.getString(2)));
				}
				// loadBitmap returns null when the photo cannot be read, so a missing or
				// unreadable photo falls back to a round 96dp avatar.
				if (contact.photo == null)
				{
					contact.photo = BitmapUtils.createAvatar(context, contact.name, contact.address, true, true);
				}
				contact.avatar = contact.photo;
				starred.add(contact);
			}
		}
		finally
		{
			// Cleared in finally so that a failing query does not leave isLoading true.
			loading = false;
		}
		return starred;
	}
}
