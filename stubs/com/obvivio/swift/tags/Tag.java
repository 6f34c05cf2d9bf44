package com.obvivio.swift.tags;

import com.obvivio.swift.SwfWriter;

/**
 * Stand-in for the SWF library: anything that writes itself as tag records.
 */
public interface Tag
{

	public void write( SwfWriter out );
}
