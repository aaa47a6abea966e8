/*
 * Stand-in for material-dialogs' MaterialDialog, with its Builder and button callback: the calls
 * NewThreadFragment chains, on the framework's AlertDialog.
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
public class MaterialDialog extends AlertDialog
{
	MaterialDialog(final Context context, final int theme)
	{
		super(context, theme);
	}

	/** Told when the positive button is pressed. */
	public interface SingleButtonCallback
	{
		void onClick(MaterialDialog dialog);
	}

	/** Collects the dialog's parts; show() builds and shows it. */
	public static class Builder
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
		private SingleButtonCallback onPositive;
		private int background;
		private int positiveColor;
		private int negativeColor;
		private int theme;

		public Builder(final Context context)
		{
			this.context = context;
		}

		public Builder title(final int title)
		{
			this.title = title;
			return this;
		}

		/** Message text. */
		public Builder content(final int content)
		{
			this.content = content;
			return this;
		}

		/** An endless progress spinner when indeterminate is true; max is not used here. */
		public Builder progress(final boolean indeterminate, final int max)
		{
			progress = indeterminate;
			return this;
		}

		/** Whether back or a touch outside closes the dialog. */
		public Builder cancelable(final boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		public Builder positiveText(final int text)
		{
			positive = text;
			return this;
		}

		/** The negative button only closes the dialog. */
		public Builder negativeText(final int text)
		{
			negative = text;
			return this;
		}

		/** Custom view from a layout, in a ScrollView when wrapInScrollView is true. */
		public Builder customView(final int layout, final boolean wrapInScrollView)
		{
			this.layout = layout;
			this.scroll = wrapInScrollView;
			return this;
		}

		public Builder onPositive(final SingleButtonCallback callback)
		{
			onPositive = callback;
			return this;
		}

		public Builder backgroundColor(final int color)
		{
			background = color;
			return this;
		}

		/** Positive button text colour. */
		public Builder positiveColor(final int color)
		{
			positiveColor = color;
			return this;
		}

		/** Negative button text colour. */
		public Builder negativeColor(final int color)
		{
			negativeColor = color;
			return this;
		}

		/** AlertDialog theme resource; 0 for the context's default. */
		public Builder theme(final int theme)
		{
			this.theme = theme;
			return this;
		}

		/** Builds and shows the dialog. */
		public MaterialDialog show()
		{
			final MaterialDialog dialog = new MaterialDialog(context, theme);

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
							onPositive.onClick(dialog);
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
