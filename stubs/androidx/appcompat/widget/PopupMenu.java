/*
 * Stand-in for the AndroidX AppCompat PopupMenu: the framework's PopupMenu under the AndroidX name.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu
{
	public PopupMenu(final Context context, final View anchor)
	{
		super(context, anchor);
	}

	/** Told which item was picked; the framework's listener under the AndroidX name. */
	public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener
	{
	}
}
