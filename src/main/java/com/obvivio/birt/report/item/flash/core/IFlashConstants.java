package com.obvivio.birt.report.item.flash.core;

public interface IFlashConstants
{

	/** Base extension name of Flash report item */
	public static final String BASE_FLASH_EXTENSION_NAME = "Flash";

	/**
	 * MIME type that the presentation adapter reports for Flash output.
	 */
	public static final String FLASH_MIME_TYPE = "application/x-shockwave-flash";

}
