package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the Decrement action (0x51).
 */
public class ActionDecrement extends Action
{

	public ActionDecrement( )
	{
		super( 0x51 );
	}
}
