package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the GetVariable action (0x1C).
 */
public class ActionGetVariable extends Action
{

	public ActionGetVariable( )
	{
		super( 0x1C );
	}
}
