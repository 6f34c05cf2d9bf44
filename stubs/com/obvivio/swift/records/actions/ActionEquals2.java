package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the Equals2 action (0x49).
 */
public class ActionEquals2 extends Action
{

	public ActionEquals2( )
	{
		super( 0x49 );
	}
}
