/*
 * Keeps and writes only the ActionScript 3 flag (0x08); all other attribute bits are written as
 * zero.
 */
package com.obvivio.swift.tags;

import com.obvivio.swift.SwfConstants;
import com.obvivio.swift.SwfWriter;

/**
 * Stand-in for the SWF library: the FileAttributes tag (code 69).
 */
public class FileAttributes implements Tag, SwfConstants
{

	private boolean actionScript3;

	public FileAttributes( boolean actionScript3 )
	{
		this.actionScript3 = actionScript3;
	}

	public boolean allowActionScript3( )
	{
		return actionScript3;
	}

	public void write( SwfWriter out )
	{
		out.tag( TAG_FILE_ATTRIBUTES,
				new SwfWriter( ).ui32( actionScript3 ? 0x08 : 0 ).toByteArray( ) );
	}
}
