/*
 * Of the DefineFunction2 flags only the six preload bits are set, and a null name, params or
 * preloads is written as empty.
 */
package com.obvivio.swift.records.actions;

import com.obvivio.swift.SwfWriter;
import com.obvivio.swift.records.RegisterParam;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the SWF library: the DefineFunction2 action (0x8E). The function body of
 * codeSize bytes follows this record.
 */
public class ActionDefineFunction2 extends Action
{

	/** Preload names in register order, each with its preload flag */
	private static final List<String> PRELOADS = Arrays.asList( "this", "arguments",
			"super", "_root", "_parent", "_global" );
	private static final int[] PRELOAD_FLAGS = {0x0001, 0x0004, 0x0010, 0x0040, 0x0080, 0x0100};

	private String name;
	private RegisterParam[] params;
	private int codeSize;
	private int registerCount;
	private String[] preloads;

	public ActionDefineFunction2( String name, RegisterParam[] params, int codeSize,
			int registerCount, String[] preloads )
	{
		super( 0x8E );
		this.name = name == null ? "" : name;
		this.params = params == null ? new RegisterParam[0] : params;
		this.codeSize = codeSize;
		this.registerCount = registerCount;
		this.preloads = preloads == null ? new String[0] : preloads;
	}

	protected byte[] getPayload( )
	{
		int flags = 0;
		for ( String preload : preloads )
		{
			flags |= PRELOAD_FLAGS[PRELOADS.indexOf( preload )];
		}
		SwfWriter out = new SwfWriter( ).string( name );
		out.ui16( params.length ).ui8( registerCount ).ui16( flags );
		for ( RegisterParam param : params )
		{
			out.ui8( param.getRegister( ) ).string( param.getName( ) );
		}
		return out.ui16( codeSize ).toByteArray( );
	}
}
