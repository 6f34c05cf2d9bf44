package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the Not action (0x12).
 */
public class ActionNot extends Action
{

	public ActionNot( )
	{
		super( 0x12 );
	}
}
