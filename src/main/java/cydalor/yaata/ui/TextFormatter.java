package cydalor.yaata.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;

/**
 * Message text as it is shown: web addresses, e-mail addresses and phone numbers as links.
 */
public final class TextFormatter
{
	public static CharSequence format(final Context context, final String text)
	{
		final SpannableString formatted = new SpannableString(text == null ? "" : text);
		Linkify.addLinks(formatted, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		return formatted;
	}
}
