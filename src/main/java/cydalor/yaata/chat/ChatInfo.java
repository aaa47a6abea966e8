package cydalor.yaata.chat;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * One party of a chat: a phone number with its contact's name and pictures, or the bare number
 * when no contact has it. Two ChatInfos are equal when their numbers are.
 */
public class ChatInfo
{
	/** The contact's display name; null when the number has no contact. */
	public String name;
	/** The normalized number. */
	public String address;
	/** The contact's own photo, or null. */
	public Bitmap photo;
	/** What is shown for this party: the photo, or the placeholder. */
	public Bitmap avatar;
	/** Text shown after the name in a recipient entry; null when there is none. */
	public String extraLabel;

	public String getDisplayName()
	{
		return TextUtils.isEmpty(name) ? address : name;
	}

	public String getPhoneNumber()
	{
		return address;
	}

	/**
	 * Drops the separators a person types or a provider stores ("+1 (555) 010-0" gives
	 * "+15550100"); an e-mail address is only trimmed.
	 */
	public static String normalizeAddress(final String address)
	{
		if (address == null || address.contains("@"))
		{
			return address == null ? null : address.trim();
		}
		return PhoneNumberUtils.stripSeparators(address);
	}

	@Override
	public boolean equals(final Object o)
	{
		return o instanceof ChatInfo && TextUtils.equals(address, ((ChatInfo) o).address);
	}

	@Override
	public int hashCode()
	{
		return address == null ? 0 : address.hashCode();
	}
}
