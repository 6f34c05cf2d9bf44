/*
 * Carries script-level requests to the flash engine context. createDataURL turns a Base64 flag and
 * alternating key/value strings into an options map for the engine's data URL call.
 * createHyperLink wraps a link type, a parameter map and positional target options in an anonymous
 * IAction, and passes it to the engine with null as the second argument. The engine context from
 * the constructor is the only state.
 */
package com.obvivio.birt.report.item.flash.core.adapter.impl;

import com.obvivio.birt.report.item.flash.core.IFlashEngineContext;
import com.obvivio.birt.report.item.flash.core.internal.IFlashScriptContext;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IAction;

public class FlashScriptContextImpl implements IFlashScriptContext
{

	private IFlashEngineContext engineContext;
	
	public FlashScriptContextImpl( IFlashEngineContext engineContext )
	{
		this.engineContext = engineContext;
	}
	
	public String createDataURL( String content, boolean isBase64Encoded, String... params )
			throws BirtException
	{
		Map<String, Object> map = null;
		// The map stays null when the content is not Base64 and no params are given, so the engine
		// context receives null rather than an empty map.
		if ( isBase64Encoded )
		{
			map = new HashMap<String, Object>( );
			map.put( "__encodedPaths", Boolean.TRUE );
		}
		if ( params != null && params.length > 0 )
		{
			if( map == null )
				map = new HashMap<String, Object>( );
			// params holds alternating keys and values
			for( int i = 0; i < params.length; i++ )
			{
				// The loop index advances twice per pass, so ("a","1","b") gives {a=1, b=null},
				// and a trailing key with no value maps to null.
				String key = params[i++];
				String val = i < params.length ? params[i] : null;
				map.put( key, val );
			}
		}
		return engineContext.createDataURL( content, map );
	}
	
	/**
	 * The meaning of targetOptions depends on the type. A hyperlink reads [url], a bookmark reads
	 * [bookmark], and a drill-through reads [report name, bookmark, format]. Any other type leaves
	 * all of these null, and missing positions read as null.
	 */
	public String createHyperLink( int type, Map<String, String> params, String... targetOptions )
	{
		return engineContext.createHyperLink( new IAction() {

			private String url = null;
			private String bookmark = null;
			private String format = null;
			private String reportName = null;
			private String targetFileType = null;
			
			{
				// This instance initializer runs once when the action is created, so the fields
				// are fixed from the captured type and options before the engine reads them.
				switch( type )
				{
					case IAction.ACTION_HYPERLINK:
						url = getOption( targetOptions, 0 );
						break;
					case IAction.ACTION_BOOKMARK:
						bookmark = getOption( targetOptions, 0 );
						break;
					case IAction.ACTION_DRILLTHROUGH:
						reportName = getOption( targetOptions, 0 );
						// The extension check ignores case, so "Sales.RPTDESIGN" gives
						// "report-design". Any other name, including null, gives
						// "report-document".
						targetFileType = reportName != null && reportName.toLowerCase().endsWith( ".rptdesign" ) ? 
								"report-design" : "report-document";
						bookmark = getOption( targetOptions, 1 );
						format = getOption( targetOptions, 2 );
						break;
				}
			}
			
			private String getOption( String[] options, int idx )
			{
				if( options == null || idx < 0 || idx >= options.length )
					return null;
				return options[idx];
			}
			// A drill-through has no action string here, so it returns null and the engine must
			// use the report name, bookmark and format getters instead.
			public String getActionString( )
			{
				if( type == IAction.ACTION_HYPERLINK )
					return url;
				else if( type == IAction.ACTION_BOOKMARK )
					return bookmark;
				return null;
			}

			public String getBookmark( )
			{
				return bookmark;
			}

			public String getFormat( )
			{
				return format;
			}

			public Map getParameterBindings( )
			{
				return params;
			}

			public String getReportName( )
			{
				return reportName;
			}

			public Map getSearchCriteria( )
			{
				return null;
			}

			public String getSystemId( )
			{
				return null;
			}

			public String getTargetFileType( )
			{
				return targetFileType;
			}

			public String getTargetWindow( )
			{
				return null;
			}

			public String getTooltip( )
			{
				return null;
			}

			public int getType( )
			{
				return type;
			}

			public boolean isBookmark( )
			{
				return true;
			}
		}, null );
	}
}
