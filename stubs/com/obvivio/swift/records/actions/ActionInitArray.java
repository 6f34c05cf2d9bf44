package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the InitArray action (0x42).
 */
public class ActionInitArray extends Action
{

	public ActionInitArray( )
	{
		super( 0x42 );
	}
}
