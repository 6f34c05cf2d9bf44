package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the Return action (0x3E).
 */
public class ActionReturn extends Action
{

	public ActionReturn( )
	{
		super( 0x3E );
	}
}
