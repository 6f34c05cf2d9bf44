package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the Greater action (0x67).
 */
public class ActionGreater extends Action
{

	public ActionGreater( )
	{
		super( 0x67 );
	}
}
