package com.obvivio.swift.records;

/**
 * Stand-in for the SWF library: the frame header of a movie.
 */
public class FrameHeader
{

	private Rect frameSize;

	public FrameHeader( Rect frameSize )
	{
		this.frameSize = frameSize;
	}

	public Rect getFrameSize( )
	{
		return frameSize;
	}
}
