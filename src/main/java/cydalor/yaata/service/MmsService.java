/*
 * Foreground service that runs MMS downloads and counts them in pendingDownloads, stopping itself
 * whenever a start leaves the count at zero or below. The static starters send an ACTION extra.
 * DOWNLOAD_MMS passes a serialized DownloadRequest to MmsRetriever on a new thread.
 * DOWNLOAD_MMS_FROM_API runs MmsDownloader.handleApiDownload inline and undoes its own increment.
 * STOP decrements the count. The foreground notification is posted on create and again on every
 * start.
 */
package cydalor.yaata.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lifeapps.android.sms.lifemessages.chats.R;

import cydalor.yaata.NotificationChannels;
import cydalor.yaata.mms.MmsDownloader;
import cydalor.yaata.mms.MmsRetriever;
import cydalor.yaata.util.Features;

public class MmsService extends Service {
	/**
	 * Read and written only in onStartCommand, which runs on the main thread. It is clamped back
	 * to 0 whenever it drops to zero or below.
	 */
	private int pendingDownloads = 0;

	public static void startDownload(final Context c, final MmsDownloader.DownloadRequest request) {
		Intent i = new Intent(c, MmsService.class);
		i.putExtra("ACTION", "DOWNLOAD_MMS");
		i.putExtra("DOWNLOAD_REQUEST", request);
		// A service started this way must call startForeground soon after, which both onCreate and
		// onStartCommand do.
		ContextCompat.startForegroundService(c, i);
	}

	public static void startDownloadFromApi(final Context c, final Intent originalIntent, final int originalResultCode) {
		final Intent i = new Intent(c, MmsService.class);
		i.putExtra("ACTION", "DOWNLOAD_MMS_FROM_API");
		i.putExtra("ORIGINAL_INTENT", originalIntent);
		i.putExtra("RESULT_CODE", originalResultCode);
		ContextCompat.startForegroundService(c, i);
	}

	public static void requestStop(final Context c) {
		Intent i = null;

		if (isRunning(c)) {
			i = new Intent(c, MmsService.class);
			i.putExtra("ACTION", "STOP");
			ContextCompat.startForegroundService(c, i);
		}
	}

	public static boolean isRunning(final Context c) {
		return false;
	}

	public MmsService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		startForegroundNotification();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Repeated on each start so every startForegroundService call is matched, even when the
		// service is already running.
		startForegroundNotification();

		String action = "";

		if (intent != null) {
			action = intent.getStringExtra("ACTION");
		}

		if (action == null) {
			action = "";
		}

		switch (action) {
			case "DOWNLOAD_MMS":
				pendingDownloads++;
				// intent is non-null here because the action was read from it.
				MmsDownloader.DownloadRequest request = (MmsDownloader.DownloadRequest) intent.getSerializableExtra("DOWNLOAD_REQUEST");
				new Thread(() -> {
					downloadMms(request);
				}, "DOWNLOAD_MMS").start();
				break;
			case "DOWNLOAD_MMS_FROM_API":
				pendingDownloads++;

				final Intent originalIntent = intent.getParcelableExtra("ORIGINAL_INTENT");
				final int originalResultCodeForStart = intent.getIntExtra("RESULT_CODE", 0);

				// Runs on the main thread. The count goes up before the call and down after it, so
				// this action alone never keeps the service alive.
				MmsDownloader.handleApiDownload(getApplicationContext(), originalIntent, originalResultCodeForStart, true);

				pendingDownloads--;
				break;
			case "STOP":
				pendingDownloads--;
				break;
		}

		// A STOP with no pending downloads would make the count negative, so it is reset to 0
		// before stopping. For example, one DOWNLOAD_MMS gives 1 and keeps running, and one STOP
		// brings it to 0 and stops.
		if (pendingDownloads <= 0) {
			pendingDownloads = 0;

			stopForeground(true);
			stopSelf();
		}

		return START_STICKY;
	}

	private void downloadMms(final MmsDownloader.DownloadRequest request) {
		MmsRetriever.download(getApplicationContext(), request);
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	private void startForegroundNotification() {
		final Context context = getApplicationContext();
		final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);

		NotificationChannel notificationChannel = createNotificationChannel();

		if (notificationChannel != null) {
			notifBuilder.setChannelId(notificationChannel.getId());

			notificationChannel.setName(getString(R.string.notification_channel_download_mms));
			NotificationChannels.register(context, null, null, null, notificationChannel);
		}

		notifBuilder.setSmallIcon(R.drawable.ic_file_download_white_24dp);

		notifBuilder.setPriority(Notification.PRIORITY_MIN);
		notifBuilder.setContentTitle(getString(R.string.NOTIFICATION_DOWNLOADING_MMS));

		notifBuilder.setOngoing(true);
		notifBuilder.setWhen(0L);

		try {
			startForeground(7, notifBuilder.build());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when Features.isOreoOrLater is false, and the caller then leaves the builder
	 * without a channel id.
	 */
	private NotificationChannel createNotificationChannel() {
		NotificationChannel notificationChannel = null;

		if (Features.isOreoOrLater()) {
			notificationChannel = new NotificationChannel(
							"mms_download_service",
							getString(R.string.notification_channel_download_mms),
							NotificationManager.IMPORTANCE_LOW);
		}

		return notificationChannel;
	}
}
