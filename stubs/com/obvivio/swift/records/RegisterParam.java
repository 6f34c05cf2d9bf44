package com.obvivio.swift.records;

/**
 * Stand-in for the SWF library: a DefineFunction2 parameter bound to a register.
 */
public class RegisterParam
{

	private int register;
	private String name;

	public RegisterParam( int register, String name )
	{
		this.register = register;
		this.name = name;
	}

	public int getRegister( )
	{
		return register;
	}

	public String getName( )
	{
		return name;
	}
}
