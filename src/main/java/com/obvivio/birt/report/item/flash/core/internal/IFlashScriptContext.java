package com.obvivio.birt.report.item.flash.core.internal;

import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;

/**
 * Script context (flashContext).
 * 
 */
public interface IFlashScriptContext {

	final String CONTEXT_NAME = "flashContext";

	/**
	 * Create data url from files.
	 * 
	 * @param name
	 * @param isBase64Encoded
	 * @param contentFiles
	 * @return url
	 * @throws BirtException
	 */
	public String createDataURL( String name, boolean isBase64Encoded,
			String... contentFiles ) throws BirtException;

	/**
	 * Generate html string with link tag.
	 * 
	 * @param type
	 *            data type
	 * @param params
	 *            extra util parameters
	 * @param contentArray
	 *            content array
	 * @return the generated link tag
	 */
	public String createHyperLink( int type, Map<String, String> params,
			String... contentArray );
}
