/*
 * Stand-in for the MMS library's SendConf (M-Send.conf) under its short name, on the framework's
 * com.google.android.mms.pdu.SendConf.
 */
package com.google.a.a.c;

import com.google.android.mms.pdu.SendConf;

public class u
{
	private final SendConf conf;

	u(final SendConf conf)
	{
		this.conf = conf;
	}

	/** Response status (PduHeaders.RESPONSE_STATUS_*; 128 is OK). */
	public int a()
	{
		return conf.getResponseStatus();
	}

	/** Message id the MMSC gave, or null. */
	public byte[] b()
	{
		return conf.getMessageId();
	}
}
