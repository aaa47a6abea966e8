package cydalor.yaata.threads;

import android.content.Context;

import java.util.ArrayList;

/**
 * The threads marked favourite, first in the share targets: their ids, in the order of the
 * "favorite_threads" preference.
 */
public final class FavoriteThreads
{
	public static ArrayList<String> load(final Context context)
	{
		return PrefList.read(context, "favorite_threads");
	}
}
