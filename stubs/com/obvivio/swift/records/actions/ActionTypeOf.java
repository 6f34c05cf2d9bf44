package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the TypeOf action (0x44).
 */
public class ActionTypeOf extends Action
{

	public ActionTypeOf( )
	{
		super( 0x44 );
	}
}
