package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the SetVariable action (0x1D).
 */
public class ActionSetVariable extends Action
{

	public ActionSetVariable( )
	{
		super( 0x1D );
	}
}
