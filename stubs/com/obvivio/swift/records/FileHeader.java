package com.obvivio.swift.records;

/**
 * Stand-in for the SWF library: the file header of a movie.
 */
public class FileHeader
{

	private int version;

	public FileHeader( int version )
	{
		this.version = version;
	}

	public int getVersion( )
	{
		return version;
	}
}
