package com.obvivio.swift.records.actions;

import com.obvivio.swift.SwfWriter;
import com.obvivio.swift.records.ActionBlock;

/**
 * Stand-in for the SWF library: one action record; codes from 0x80 carry a payload.
 */
public class Action extends ActionBlock
{

	private int code;

	public Action( int code )
	{
		this.code = code;
	}

	/**
	 * @return the payload of a code from 0x80, written after its length
	 */
	protected byte[] getPayload( )
	{
		return new byte[0];
	}

	public void write( SwfWriter out )
	{
		out.ui8( code );
		if ( code >= 0x80 )
		{
			byte[] payload = getPayload( );
			out.ui16( payload.length ).writeBytes( payload );
		}
	}
}
