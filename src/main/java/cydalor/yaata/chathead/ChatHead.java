package cydalor.yaata.chathead;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cydalor.yaata.activity.ThreadActivity;

/**
 * A conversation's bubble: its avatar in an overlay window. A tap expands it (the conversation
 * opens in a window of its own and the bubble dims) or collapses it again.
 */
public class ChatHead
{
	public final String threadId;
	/** A permanent chat head only closes when forced. */
	public boolean permanent;

	final ImageView view;
	private boolean expanded;

	/** Adds the bubble to the window manager, below the index bubbles already shown. */
	ChatHead(final Context context, final String threadId, final int index)
	{
		this.threadId = threadId;
		view = new ImageView(context);
		view.setOnClickListener(v -> {
			if (expanded)
			{
				collapse(context, true, null);
			}
			else
			{
				expand(context, null, false, true);
			}
		});
		final int size = Math.round(56 * context.getResources().getDisplayMetrics().density);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.END;
		params.y = index * size;
		context.getSystemService(WindowManager.class).addView(view, params);
	}

	/** The conversation's address, which names its window's task. */
	private Uri uri()
	{
		return Uri.parse("content://mms-sms/conversations/" + threadId);
	}

	/** Opens the conversation windowed, in a task of its own, with body put in. */
	void expand(final Context context, final String body, final boolean showKeyboard, final boolean animate)
	{
		context.startActivity(new Intent(context, ThreadActivity.class).setData(uri())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
				.putExtra("THREAD_ID", threadId).putExtra("WINDOWED", true).putExtra("SMS_BODY", body).putExtra("SHOW_KEYBOARD", showKeyboard));
		expanded = true;
		fade(0.5f, animate, null);
	}

	/** Closes the conversation's window, brightens the bubble again, then runs then (may be null). */
	public void collapse(final Context context, final boolean animate, final Runnable then)
	{
		for (final ActivityManager.AppTask task : context.getSystemService(ActivityManager.class).getAppTasks())
		{
			if (uri().equals(task.getTaskInfo().baseIntent.getData()))
			{
				task.finishAndRemoveTask();
			}
		}
		expanded = false;
		fade(1f, animate, then);
	}

	public void hide(final Context context)
	{
		view.setVisibility(View.GONE);
	}

	public void reveal(final Context context)
	{
		view.setVisibility(View.VISIBLE);
	}

	/** Turns the bubble's opacity to alpha, gradually when animated, then runs then (may be null). */
	void fade(final float alpha, final boolean animate, final Runnable then)
	{
		view.animate().cancel();
		if (animate)
		{
			view.animate().alpha(alpha).withEndAction(then);
			return;
		}
		view.setAlpha(alpha);
		if (then != null)
		{
			then.run();
		}
	}
}
