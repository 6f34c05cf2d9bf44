/*
 * String keys naming the General Flash item's model properties, and the four content-type values
 * that select how its Flash content is sourced; extending IFlashConstants lets implementers use
 * both sets unqualified.
 */
package com.obvivio.birt.report.item.flash.core.internal.types;

import com.obvivio.birt.report.item.flash.core.IFlashConstants;

/**
 * IGeneralFlashItemConstants is constant pool for the General Flash extension
 */
public interface IGeneralFlashItemConstants extends IFlashConstants
{
	final static String GENERAL_FLASH_EXTENSION_NAME = "GeneralFlash";
	final static String CONTENT_TYPE_PROP = "contentType";
	final static String CONTENT_URL_PROP = "contentUrl";
	final static String CONTENT_FILE_PROP = "contentFile";
	final static String CONTENT_DATA_PROP = "contentData";
	final static String CONTENT_TYPE_URL = "url";
	final static String CONTENT_TYPE_FILE = "file";
	final static String CONTENT_TYPE_EMBED = "embed";
	final static String CONTENT_TYPE_LIBRARY = "library";
}
