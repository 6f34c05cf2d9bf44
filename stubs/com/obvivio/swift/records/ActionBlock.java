package com.obvivio.swift.records;

import com.obvivio.swift.SwfWriter;

/**
 * Stand-in for the SWF library: a run of encoded action records; a single action is the
 * shortest.
 */
public abstract class ActionBlock
{

	public abstract void write( SwfWriter out );

	/**
	 * @return the encoded length in bytes
	 */
	public int getSize( )
	{
		SwfWriter out = new SwfWriter( );
		write( out );
		return out.size( );
	}
}
