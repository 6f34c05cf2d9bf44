/*
 * Holds the size, unit, type code and data that describe one piece of Flash content, as fixed at
 * construction and read back through the getters.
 */
package com.obvivio.birt.report.item.flash.core.adapter.impl;

import com.obvivio.birt.report.item.flash.core.IFlashContentDescriptor;

/**
 * Flash content descriptor of a size, a type and the content data.
 */
public class FlashContentImpl implements IFlashContentDescriptor
{

	private float width;
	private float height;
	private String unit;
	private int type;
	private Object data;

	/**
	 * The arguments are stored as given, with no check of range or null; the getters hand back the
	 * same values and references unchanged.
	 */
	public FlashContentImpl( float width, float height, String unit, int type,
			Object data )
	{
		this.width = width;
		this.height = height;
		this.unit = unit;
		this.type = type;
		this.data = data;
	}

	public float getWidth( )
	{
		return width;
	}

	public float getHeight( )
	{
		return height;
	}

	public String getUnit( )
	{
		return unit;
	}

	public int getType( )
	{
		return type;
	}

	public Object getData( )
	{
		return data;
	}
}
