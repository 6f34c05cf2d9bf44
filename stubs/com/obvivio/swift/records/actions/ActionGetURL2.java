package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the GetURL2 action (0x9A).
 */
public class ActionGetURL2 extends Action
{

	private int flags;

	public ActionGetURL2( int method, boolean loadTarget, boolean loadVariables )
	{
		super( 0x9A );
		flags = ( loadVariables ? 0x80 : 0 ) | ( loadTarget ? 0x40 : 0 ) | ( method & 0x03 );
	}

	protected byte[] getPayload( )
	{
		return new byte[]{(byte) flags};
	}
}
