package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the NewMethod action (0x53).
 */
public class ActionNewMethod extends Action
{

	public ActionNewMethod( )
	{
		super( 0x53 );
	}
}
