package com.obvivio.swift.records.actions;

/**
 * Stand-in for the SWF library: the StoreRegister action (0x87).
 */
public class ActionStoreRegister extends Action
{

	private int register;

	public ActionStoreRegister( int register )
	{
		super( 0x87 );
		this.register = register;
	}

	protected byte[] getPayload( )
	{
		return new byte[]{(byte) register};
	}
}
