package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the CallFunction action (0x3D).
 */
public class ActionCallFunction extends Action
{

	public ActionCallFunction( )
	{
		super( 0x3D );
	}
}
