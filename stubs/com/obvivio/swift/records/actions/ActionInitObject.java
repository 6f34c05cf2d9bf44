package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the InitObject action (0x43).
 */
public class ActionInitObject extends Action
{

	public ActionInitObject( )
	{
		super( 0x43 );
	}
}
