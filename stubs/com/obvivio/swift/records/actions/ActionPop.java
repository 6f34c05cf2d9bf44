package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the Pop action (0x17).
 */
public class ActionPop extends Action
{

	public ActionPop( )
	{
		super( 0x17 );
	}
}
