/*
 * Serves one presentation run with the engine services a Flash item needs, from the presentation
 * info and result sets fixed at construction. Expressions are evaluated by the report context.
 * createContentURL passes Flash content to the render option's image handler so it is published
 * the way images are, while createDataURL builds a data: URL and createHyperLink turns an action
 * into a link through the engine's action handler.
 */
package com.obvivio.birt.report.item.flash.core.adapter.impl;

import com.obvivio.birt.report.item.flash.core.IFlashConstants;
import com.obvivio.birt.report.item.flash.core.IFlashEngineContext;
import com.obvivio.birt.report.item.flash.core.util.HtmlUtil;
import com.obvivio.birt.report.item.flash.core.util.SecurityUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IAction;
import org.eclipse.birt.report.engine.api.IHTMLActionHandler;
import org.eclipse.birt.report.engine.api.IHTMLImageHandler;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.impl.Image;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.IReportItemPresentationInfo;

/**
 * Engine services of one presentation run: the report context's evaluation, and content, data and
 * hyperlink URLs published as the engine publishes images and actions.
 */
public class FlashEngineContextImpl implements IFlashEngineContext, IFlashConstants
{

	/**
	 * A parameter under this key is not written into the URL; a Boolean TRUE value switches the
	 * content part to base64 mode.
	 */
	private static final String ENCODED_PATHS = "__encodedPaths";

	private IReportItemPresentationInfo info;
	private IBaseResultSet[] results;

	public FlashEngineContextImpl( IReportItemPresentationInfo info,
			IBaseResultSet[] results )
	{
		this.info = info;
		this.results = results;
	}

	public Object evaluate( String expression ) throws BirtException
	{
		return info.getReportContext( ).evaluate( expression );
	}

	public Object evaluate( String language, String script )
			throws BirtException
	{
		return info.getReportContext( ).evaluate( language, script );
	}

	/**
	 * Without an HTML image handler, a URL or file comes back as given and bytes give null.
	 */
	public String createContentURL( int type, Object data,
			Map<String, ?> parameters ) throws BirtException
	{
		// Null data gives null before any handler lookup.
		if ( data == null )
		{
			return null;
		}
		IReportContext context = info.getReportContext( );
		IRenderOption option = context.getRenderOption( );
		// A missing render option is treated like a missing image handler.
		IHTMLImageHandler handler = option == null ? null : option.getImageHandler( );
		// Embedded content must be a byte array; it is published as a custom image with a .swf
		// extension and the Flash MIME type.
		if ( type == CONTENT_TYPE_EMBED )
		{
			if ( handler == null )
			{
				return null;
			}
			Image image = new Image( (byte[]) data, "flash", ".swf" );
			image.setMimeType( FLASH_MIME_TYPE );
			return handler.onCustomImage( image, context );
		}
		if ( handler == null )
		{
			return data.toString( );
		}
		// Types other than embedded treat the data's string form as a path or URL.
		Image image = new Image( data.toString( ) );
		// Any type that is neither embedded nor file is handed on as a URL.
		if ( type == CONTENT_TYPE_FILE )
		{
			image.setSource( IImage.FILE_IMAGE );
			return handler.onFileImage( image, context );
		}
		image.setSource( IImage.URL_IMAGE );
		return handler.onURLImage( image, context );
	}

	public String createDataURL( String content, Map<String, ?> parameters,
			boolean forDisplay ) throws BirtException
	{
		StringBuilder sb = new StringBuilder( "data:" );
		boolean base64 = false;
		if ( parameters != null )
		{
			// Other parameters are appended as ;key=value in the map's iteration order, so
			// {charset: UTF-8} gives "data:;charset=UTF-8," before the content.
			for ( Map.Entry<String, ?> entry : parameters.entrySet( ) )
			{
				if ( ENCODED_PATHS.equals( entry.getKey( ) ) )
				{
					base64 = Boolean.TRUE.equals( entry.getValue( ) );
				}
				else
				{
					sb.append( ';' ).append( entry.getKey( ) ).append( '=' ).append( entry.getValue( ) );
				}
			}
		}
		try
		{
			// In base64 mode the content is appended as given; otherwise it is form URL-encoded,
			// so "a b" becomes "data:,a+b".
			sb.append( base64 ? ";base64," : "," )
					.append( base64 ? content : SecurityUtil.encode( content, "UTF-8" ) );
		}
		catch ( UnsupportedEncodingException e )
		{
			// Java platforms must support UTF-8, so this branch only wraps the checked exception
			// the encode call declares.
			throw new BirtException( FlashReportItemQueryHelper.PLUGIN_ID,
					e.getLocalizedMessage( ),
					(Object[]) null,
					e );
		}
		// For display the whole URL is HTML-escaped for an attribute, so each & between parameters
		// becomes &amp;.
		return forDisplay ? HtmlUtil.encode( sb.toString( ) ) : sb.toString( );
	}

	public String createDataURL( String content, Map<String, ?> parameters )
			throws BirtException
	{
		// This form never escapes the URL for HTML.
		return createDataURL( content, parameters, false );
	}

	/**
	 * Without the engine's action handler, the action's own action string is the link.
	 */
	public String createHyperLink( IAction action,
			Map<String, ?> modelParameters )
	{
		IHTMLActionHandler handler = info.getActionHandler( );
		if ( handler == null )
		{
			return action.getActionString( );
		}
		return handler.getURL( action, info.getReportContext( ) );
	}

	public IBaseResultSet[] getResultSets( )
	{
		return results;
	}
}
