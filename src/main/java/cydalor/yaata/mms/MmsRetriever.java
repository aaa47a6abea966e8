package cydalor.yaata.mms;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cydalor.yaata.Log;

/**
 * Downloads an MMS from the MMSC itself, over HTTP.
 */
public final class MmsRetriever
{
	/** Fetches the M-Retrieve.conf from the request's content location and stores it; marks the download failed when that fails. */
	public static void download(final Context context, final MmsDownloader.DownloadRequest request)
	{
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(request.contentLocation).openConnection();
			connection.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
			try (InputStream in = connection.getInputStream())
			{
				MmsDownloader.store(context, request, in, true);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (final IOException e)
		{
			Log.info("MMS download failed: " + e);
			MmsDownloader.markFailed(context, request);
		}
	}
}
