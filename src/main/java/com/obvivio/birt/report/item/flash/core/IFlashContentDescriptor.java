package com.obvivio.birt.report.item.flash.core;

import org.eclipse.birt.core.exception.BirtException;

/**
 * Interface for Flash content descriptor.
 *  
 */

public interface IFlashContentDescriptor
{

	/** Type constant */
	public static final int TYPE_HTML = 1, TYPE_BYTES = 2, TYPE_AS3 = 0xF0;

	/** Unit constant */
	public static final String UNITS_CM = "cm", UNITS_IN = "in",
			UNITS_MM = "mm", UNITS_PT = "pt", UNITS_PX = "px";

	/**
	 * Width of the Flash layout in dimension that is specified by <code>getUnit</code>.
	 * 
	 * @return width of Flash layout
	 */
	public float getWidth( );

	/**
	 * Height of the Flash layout in dimension that is specified by <code>getUnit</code>.
	 * 
	 * @return height of Flash layout
	 */
	public float getHeight( );

	/**
	 * Unit of <code>getWidth</code> and <code>getHeight</code>
	 * 
	 * @return unit of width and height of Flash layout
	 */
	public String getUnit( );

	/**
	 * Type of content
	 * 
	 * @return type of content
	 */
	public int getType( );

	/**
	 * The content of this Flash item.
	 * 
	 * @return content data of Flash
	 */
	public Object getData( ) throws BirtException;
}
