package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the SetMember action (0x4F).
 */
public class ActionSetMember extends Action
{

	public ActionSetMember( )
	{
		super( 0x4F );
	}
}
