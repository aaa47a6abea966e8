package cydalor.yaata.sending;

/**
 * A time a message is set to go at.
 */
public final class SendSchedule
{
	/** Milliseconds since 1970. */
	public long time;

	/** The schedule while its time is still ahead, else null. */
	public static SendSchedule refresh(final SendSchedule schedule)
	{
		return schedule != null && schedule.time > System.currentTimeMillis() ? schedule : null;
	}
}
