package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the NewObject action (0x40).
 */
public class ActionNewObject extends Action
{

	public ActionNewObject( )
	{
		super( 0x40 );
	}
}
