/*
 * Turns a phone number into a ChatInfo. It normalizes the number, takes the name and photo of the
 * first contact the phone lookup finds, and falls back to the shared placeholder picture when
 * there is no photo.
 */
package cydalor.yaata.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cydalor.yaata.data.AvatarLoader;
import cydalor.yaata.data.BitmapUtils;

/**
 * Finds the contact that has a number.
 */
public final class ChatLookup
{
	/**
	 * Never null: a number that no contact has gives a ChatInfo that shows the number.
	 */
	public static ChatInfo get(final Context context, final String phoneNumber)
	{
		final ChatInfo info = new ChatInfo();
		info.address = ChatInfo.normalizeAddress(phoneNumber);
		// A null or empty number skips the lookup, so the ChatInfo gets only the placeholder
		// avatar.
		if (!TextUtils.isEmpty(info.address))
		{
			final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(info.address));
			try (Cursor cursor = context.getContentResolver().query(uri,
					new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null))
			{
				if (cursor != null && cursor.moveToFirst())
				{
					info.name = cursor.getString(0);
					if (!TextUtils.isEmpty(cursor.getString(1)))
					{
						info.photo = BitmapUtils.loadBitmap(context, Uri.parse(cursor.getString(1)));
					}
				}
			}
			catch (final Exception e)
			{
				// A failed query or photo load is only logged. The fields filled in so far stay,
				// and the avatar is still set below.
				e.printStackTrace();
			}
		}
		info.avatar = info.photo != null ? info.photo : AvatarLoader.getInstance(context).placeholder;
		return info;
	}
}
