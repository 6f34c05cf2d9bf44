package com.obvivio.swift.records;

/**
 * Stand-in for the SWF library: a RECT record, in twips.
 */
public class Rect
{

	private int minX, maxX, minY, maxY;

	public Rect( int minX, int maxX, int minY, int maxY )
	{
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	public int getMinX( )
	{
		return minX;
	}

	public int getMaxX( )
	{
		return maxX;
	}

	public int getMinY( )
	{
		return minY;
	}

	public int getMaxY( )
	{
		return maxY;
	}
}
