package cydalor.yaata.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

/**
 * The contact groups of the contacts provider and the numbers of their members.
 */
public final class ContactGroups
{
	/** A group (name, memberIds) or one member's number (name, address). */
	public static final class GroupEntry
	{
		public String name;
		/** The group's contact ids, comma-separated. */
		public String memberIds;
		public String address;
	}

	/** Every group that is not deleted, by title, with its members' contact ids. */
	public static ArrayList<GroupEntry> loadGroups(final Context context)
	{
		final ArrayList<GroupEntry> groups = new ArrayList<>();
		try (Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
				ContactsContract.Groups.DELETED + " = 0", null, ContactsContract.Groups.TITLE + " ASC"))
		{
			while (cursor != null && cursor.moveToNext())
			{
				final GroupEntry group = new GroupEntry();
				group.name = cursor.getString(1);
				group.memberIds = loadMemberIds(context, cursor.getString(0));
				groups.add(group);
			}
		}
		return groups;
	}

	private static String loadMemberIds(final Context context, final String groupId)
	{
		final StringBuilder ids = new StringBuilder();
		try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{GroupMembership.CONTACT_ID},
				GroupMembership.MIMETYPE + " = ? AND " + GroupMembership.GROUP_ROW_ID + " = ?",
				new String[]{GroupMembership.CONTENT_ITEM_TYPE, groupId}, null))
		{
			while (cursor != null && cursor.moveToNext())
			{
				ids.append(ids.length() == 0 ? "" : ",").append(cursor.getString(0));
			}
		}
		return ids.toString();
	}

	/** The numbers of one contact, each with the contact's name. */
	public static ArrayList<GroupEntry> loadMembers(final Context context, final String contactId)
	{
		final ArrayList<GroupEntry> members = new ArrayList<>();
		try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, Phone.CONTACT_ID + " = ?", new String[]{contactId}, null))
		{
			while (cursor != null && cursor.moveToNext())
			{
				final GroupEntry member = new GroupEntry();
				member.name = cursor.getString(0);
				member.address = cursor.getString(1);
				members.add(member);
			}
		}
		return members;
	}
}
