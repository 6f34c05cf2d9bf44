/*
 * Declares what a Flash content builder gets from the engine: expression and script evaluation,
 * building content, data and hyperlink URLs, and the query result sets.
 * FlashReportItemPresentationAdapter creates one in onRowSets from the result sets and hands it to
 * the subclass's createContent.
 */
package com.obvivio.birt.report.item.flash.core;

import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IAction;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;

public interface IFlashEngineContext
{

	public static final int CONTENT_TYPE_URL = 1, CONTENT_TYPE_FILE = 2,
			CONTENT_TYPE_EMBED = 3;

	public Object evaluate( String expression ) throws BirtException;

	public Object evaluate( String language, String script )
			throws BirtException;

	public String createContentURL( int type, Object data,
			Map<String, ?> parameters ) throws BirtException;

	public String createDataURL( String content, Map<String, ?> parameters,
			boolean forDisplay ) throws BirtException;

	public String createDataURL( String content, Map<String, ?> parameters )
			throws BirtException;

	public String createHyperLink( IAction action,
			Map<String, ?> modelParameters );

	public IBaseResultSet[] getResultSets( );
}
