package cydalor.yaata.sending;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the PDUs the app sends (files in the cache's "mms" folder) to the system's MMS
 * service, read-only, as SmsManager.sendMultimediaMessage asks for a content URI.
 */
public final class MmsFileProvider extends ContentProvider
{
	/** As declared in the manifest. */
	private static final String AUTHORITY = "com.lifeapps.android.sms.lifemessages.chats.mmsfiles";

	static File dir(final Context context)
	{
		final File dir = new File(context.getCacheDir(), "mms");
		// Called on every use so the folder exists before MmsSender writes a PDU into it.
		dir.mkdirs();
		return dir;
	}

	static Uri uriFor(final String fileName)
	{
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(fileName).build();
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException
	{
		// Only the last path segment is used as the file name, and the file is always opened
		// read-only, whatever mode the caller asks for.
		return ParcelFileDescriptor.open(new File(dir(getContext()), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(final Uri uri)
	{
		return "application/vnd.wap.mms-message";
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values)
	{
		return null;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		return 0;
	}
}
