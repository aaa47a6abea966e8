package cydalor.yaata.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cydalor.yaata.ThemeHelper;
import cydalor.yaata.compose.NewThreadFragment;

/**
 * A thread's screen: the composer, for the thread THREAD_ID or the numbers PHONE_NR (neither: a
 * new message), with SUBJECT, SMS_BODY and a file (URI, MIME_TYPE) put in. Text or a file shared
 * to the app (ACTION_SEND: EXTRA_TEXT, EXTRA_STREAM with its type) is put in the same way.
 */
public class ThreadActivity extends SafeUiActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		ThemeHelper.setupActionBar(this);
		if (savedInstanceState != null)
		{
			return;
		}
		final Intent in = getIntent();
		String body = in.getStringExtra("SMS_BODY");
		String uri = in.getStringExtra("URI");
		String type = in.getStringExtra("MIME_TYPE");
		if (Intent.ACTION_SEND.equals(in.getAction()))
		{
			if (in.hasExtra(Intent.EXTRA_TEXT))
			{
				body = in.getStringExtra(Intent.EXTRA_TEXT);
			}
			final Uri stream = in.getParcelableExtra(Intent.EXTRA_STREAM);
			if (stream != null)
			{
				uri = stream.toString();
				type = in.getType();
			}
		}
		getFragmentManager().beginTransaction().add(android.R.id.content, NewThreadFragment.newInstance(in.getStringExtra("THREAD_ID"), in.getStringExtra("PHONE_NR"),
				in.getStringExtra("SUBJECT"), body, null, uri, type, in.getBooleanExtra("WINDOWED", false))).commit();
	}
}
