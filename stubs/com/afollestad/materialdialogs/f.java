/*
 * Stand-in for material-dialogs' MaterialDialog under its short name, with its Builder (a_2) and
 * button callback (b_2): the one-letter calls NewThreadFragment chains, on the framework's
 * AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

/** A shown dialog; findViewById and dismiss are the framework's. */
public class f extends AlertDialog
{
	f(final Context context, final int theme)
	{
		super(context, theme);
	}

	/** Told when the positive button is pressed. */
	public interface b_2
	{
		void a(f dialog);
	}

	/** Collects the dialog's parts; h() builds and shows it. */
	public static class a_2
	{
		private final Context context;
		private int title;
		private int content;
		private int positive;
		private int negative;
		private int layout;
		private boolean scroll;
		private boolean progress;
		private boolean cancelable = true;
		private b_2 onPositive;
		private int background;
		private int positiveColor;
		private int negativeColor;
		private int theme;

		public a_2(final Context context)
		{
			this.context = context;
		}

		/** Title. */
		public a_2 a(final int title)
		{
			this.title = title;
			return this;
		}

		/** Message text. */
		public a_2 c(final int content)
		{
			this.content = content;
			return this;
		}

		/** Shows an endless progress spinner. */
		public a_2 d()
		{
			progress = true;
			return this;
		}

		/** Not cancelable by back or by touching outside. */
		public a_2 e()
		{
			cancelable = false;
			return this;
		}

		/** Positive button text. */
		public a_2 e(final int text)
		{
			positive = text;
			return this;
		}

		/** Negative button text; the button only closes the dialog. */
		public a_2 f(final int text)
		{
			negative = text;
			return this;
		}

		/** Custom view from a layout, in a ScrollView when scroll is true. */
		public a_2 a(final int layout, final boolean scroll)
		{
			this.layout = layout;
			this.scroll = scroll;
			return this;
		}

		/** Called when the positive button is pressed. */
		public a_2 a(final b_2 callback)
		{
			onPositive = callback;
			return this;
		}

		/** Background colour. */
		public a_2 g(final int color)
		{
			background = color;
			return this;
		}

		/** Positive button text colour. */
		public a_2 d(final int color)
		{
			positiveColor = color;
			return this;
		}

		/** Negative button text colour. */
		public a_2 b(final int color)
		{
			negativeColor = color;
			return this;
		}

		/** AlertDialog theme resource; 0 for the context's default. */
		public a_2 h(final int theme)
		{
			this.theme = theme;
			return this;
		}

		/** Builds and shows the dialog. */
		public f h()
		{
			final f dialog = new f(context, theme);

			if (title != 0)
				dialog.setTitle(title);
			if (content != 0)
				dialog.setMessage(context.getText(content));

			View view = progress ? new ProgressBar(dialog.getContext()) : null;

			if (layout != 0)
			{
				view = LayoutInflater.from(dialog.getContext()).inflate(layout, null);

				if (scroll)
				{
					final ScrollView scrollView = new ScrollView(dialog.getContext());
					scrollView.addView(view);
					view = scrollView;
				}
			}

			if (view != null)
				dialog.setView(view);
			if (positive != 0)
				dialog.setButton(BUTTON_POSITIVE, context.getText(positive), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface d, final int which)
					{
						if (onPositive != null)
							onPositive.a(dialog);
					}
				});
			if (negative != 0)
				dialog.setButton(BUTTON_NEGATIVE, context.getText(negative), (DialogInterface.OnClickListener) null);

			dialog.setCancelable(cancelable);

			if (background != 0)
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(background));

			dialog.show();

			if (positiveColor != 0)
				dialog.getButton(BUTTON_POSITIVE).setTextColor(positiveColor);
			if (negativeColor != 0)
				dialog.getButton(BUTTON_NEGATIVE).setTextColor(negativeColor);

			return dialog;
		}
	}
}
