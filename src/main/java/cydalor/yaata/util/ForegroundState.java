package cydalor.yaata.util;

/**
 * What the user has in front: "APP" while one of the app's screens is resumed, "" otherwise.
 */
public final class ForegroundState
{
	private static volatile String state = "";

	public static void setState(final String newState)
	{
		state = newState;
	}

	public static boolean isState(final String expected)
	{
		return state.equals(expected);
	}
}
