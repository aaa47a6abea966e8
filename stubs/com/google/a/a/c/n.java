/*
 * Stand-in for the MMS library's PduParser under its short name, handing on to the framework's
 * com.google.android.mms.pdu.PduParser.
 */
package com.google.a.a.c;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendConf;

public class n
{
	private final byte[] pdu;

	public n(final byte[] pdu)
	{
		this.pdu = pdu;
	}

	/**
	 * Parses the PDU: a u for an M-Send.conf, the framework's GenericPdu subclass for any other
	 * type, null when it does not parse.
	 */
	public Object a()
	{
		final GenericPdu parsed = new PduParser(pdu, true).parse();
		return parsed instanceof SendConf ? new u((SendConf) parsed) : parsed;
	}
}
