package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the DefineLocal action (0x3C).
 */
public class ActionDefineLocal extends Action
{

	public ActionDefineLocal( )
	{
		super( 0x3C );
	}
}
