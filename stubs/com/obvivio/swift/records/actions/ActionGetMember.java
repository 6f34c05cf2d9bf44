package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the GetMember action (0x4E).
 */
public class ActionGetMember extends Action
{

	public ActionGetMember( )
	{
		super( 0x4E );
	}
}
