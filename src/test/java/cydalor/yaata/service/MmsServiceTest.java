/*
 * Robolectric tests of MmsService fetching and storing MMS messages. setUp registers a
 * TelephonyProvider, inserts an empty inbox row as the notification indication, composes a
 * retrieve-conf PDU with a text and a PNG part, and starts a loopback HTTP server that serves it.
 * Each test calls a static MmsService starter; started() then takes the intent Robolectric
 * recorded and runs onCreate and onStartCommand on it. Downloads over HTTP run on DOWNLOAD_MMS
 * threads, which joinDownloads() waits for before results are checked.
 */
package cydalor.yaata.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cydalor.yaata.DraftStore;
import cydalor.yaata.mms.MmsDownloader;
import host.TelephonyProvider;

@RunWith(RobolectricTestRunner.class)
public class MmsServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer mmsc;
	private byte[] pdu;
	/**
	 * URI of the indication row; request() embeds it, so assigning a new row changes which row
	 * later requests update.
	 */
	private Uri ind;

	@Before
	public void setUp() throws Exception
	{
		// One provider serves the sms, mms and mms-sms authorities named in the
		// semicolon-separated list.
		Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
		ind = app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, new ContentValues());

		final RetrieveConf conf = new RetrieveConf();
		conf.setFrom(new EncodedStringValue("+15550100"));
		conf.setDate(1700000000L);
		conf.setTransactionId("T1".getBytes());
		conf.setContentType("application/vnd.wap.multipart.mixed".getBytes());
		final PduBody body = new PduBody();
		body.addPart(part("text/plain", "Hello"));
		body.addPart(part("image/png", "PNG"));
		conf.setBody(body);
		// These bytes are both served over HTTP and, in apiDownloadStoresTheWrittenPdu, written to
		// a file.
		pdu = new PduComposer(app, conf).make();

		// the carrier's MMSC: /mms serves the message, other paths give 404
		mmsc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mmsc.createContext("/", exchange -> {
			final boolean found = exchange.getRequestURI().getPath().equals("/mms");
			// A length of -1 sends a 404 with no body, while the found case declares the exact PDU
			// size.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? pdu.length : -1);
			if (found)
			{
				exchange.getResponseBody().write(pdu);
			}
			exchange.close();
		});
		mmsc.start();
	}

	@After
	public void tearDown()
	{
		mmsc.stop(0);
	}

	private static PduPart part(final String type, final String data)
	{
		final PduPart p = new PduPart();
		p.setContentType(type.getBytes());
		p.setContentLocation(data.getBytes());
		p.setCharset(106);
		p.setData(data.getBytes());
		return p;
	}

	private MmsDownloader.DownloadRequest request(final String path)
	{
		// Only the path "/mms" yields the PDU; any other path gets a 404 from the server.
		return new MmsDownloader.DownloadRequest(ind.toString(), "http://127.0.0.1:" + mmsc.getAddress().getPort() + path);
	}

	/** The service started with the intent last sent to it. */
	private ServiceController<MmsService> started()
	{
		// getNextStartedService removes the intent the starter sent, so each call handles one
		// start; startId 1 here, while later commands in a test use 2, 3 and 4.
		return Robolectric.buildService(MmsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private static void joinDownloads() throws InterruptedException
	{
		// Only threads still alive are listed, so downloads already finished are simply not
		// joined.
		for (final Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().equals("DOWNLOAD_MMS"))
			{
				t.join();
			}
		}
	}

	/** Stored in the sender's thread in place of the notification, text and attachment readable. */
	private void assertStored() throws Exception
	{
		try (Cursor c = app.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI, null, null, null, null))
		{
			// Both the indication and the message are inbox rows, so a count of 1 shows the
			// indication did not remain beside the stored message.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF, c.getInt(c.getColumnIndex("m_type")));
			assertEquals(DraftStore.getThreadIdForAddress(app, "+15550100"), Integer.toString(DraftStore.getThreadId(c)));
			assertEquals("Hello", DraftStore.getBody(app, c));
			try (Cursor p = app.getContentResolver().query(Uri.parse("content://mms/" + DraftStore.getMessageId(c) + "/part"),
					null, "ct = 'image/png'", null, null))
			{
				p.moveToFirst();
				try (InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + p.getLong(0))))
				{
					assertEquals("PNG", new String(in.readAllBytes()));
				}
			}
		}
	}

	private int indStatus()
	{
		try (Cursor c = app.getContentResolver().query(ind, new String[]{"st"}, null, null, null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void downloadStoresAndNotifies() throws Exception
	{
		MmsService.startDownload(app, request("/mms"));
		final ServiceController<MmsService> service = started();
		// The foreground notification exists right after the start command, before the download
		// thread has finished.
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		joinDownloads();
		assertStored();
		final Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(1);
		assertEquals("+15550100", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void apiDownloadStoresTheWrittenPdu() throws Exception
	{
		// Writes the PDU to a file, as the platform API does, and points the intent at it.
		final File file = new File(app.getCacheDir(), "download.pdu");
		Files.write(file.toPath(), pdu);
		// "/unused" would get a 404, so a stored message proves the service read the file instead
		// of fetching.
		final Intent downloaded = new Intent().setData(Uri.fromFile(file)).putExtra(MmsDownloader.EXTRA_REQUEST, request("/unused"));
		MmsService.startDownloadFromApi(app, downloaded, Activity.RESULT_OK);
		final ServiceController<MmsService> service = started();
		// No joinDownloads here: the API path is expected to have stored the message within the
		// start command.
		assertStored();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void failuresMarkTheNotification() throws Exception
	{
		// An HTTP failure reported by the platform API is expected to mark the indication as
		// permanently failed.
		MmsService.startDownloadFromApi(app, new Intent().putExtra(MmsDownloader.EXTRA_REQUEST, request("/mms")), SmsManager.MMS_ERROR_HTTP_FAILURE);
		started();
		assertEquals(MmsDownloader.STATE_PERMANENT_FAILURE, indStatus());

		// A fresh indication row, whose URI the next request() picks up.
		ind = app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, new ContentValues());
		// The server answers "/missing" with a 404, which should likewise end in permanent
		// failure.
		MmsService.startDownload(app, request("/missing"));
		started();
		joinDownloads();
		assertEquals(MmsDownloader.STATE_PERMANENT_FAILURE, indStatus());
	}

	@Test
	public void stopCountsDownToZeroAndNeverBelow() throws Exception
	{
		final Intent stop = new Intent(app, MmsService.class).putExtra("ACTION", "STOP");
		MmsService.startDownload(app, request("/missing"));
		final ServiceController<MmsService> service = started();
		final Intent download = service.getIntent();
		assertFalse(shadowOf(service.get()).isForegroundStopped());
		// One STOP after one download brings the count to zero and ends the foreground state.
		service.withIntent(stop).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		// A second STOP at zero must not go below it; otherwise the download that follows would
		// only bring the count back to zero.
		service.withIntent(stop).startCommand(0, 3);
		service.withIntent(download).startCommand(0, 4);
		assertFalse(shadowOf(service.get()).isForegroundStopped());
		// Waits for the 404 download so it does not outlive the test and its server.
		joinDownloads();
	}
}
