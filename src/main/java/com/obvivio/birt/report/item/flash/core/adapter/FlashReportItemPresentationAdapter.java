/*
 * Engine-side base for rendering the Flash item. onRowSets wraps the result sets in an engine
 * context, asks the subclass's createContent for a content descriptor, stores it and returns its
 * data. getOutputType and getSize read that stored descriptor, so they give OUTPUT_NONE and null
 * until onRowSets has set a non-null one. The protected helpers getFlashAltText and
 * getFlashVarsParam read the design through FlashReportItemAdapter and return null when the item's
 * report item is not one.
 */
package com.obvivio.birt.report.item.flash.core.adapter;

import com.obvivio.birt.report.item.flash.core.IFlashConstants;
import com.obvivio.birt.report.item.flash.core.IFlashContentDescriptor;
import com.obvivio.birt.report.item.flash.core.IFlashEngineContext;
import com.obvivio.birt.report.item.flash.core.adapter.impl.FlashEngineContextImpl;
import com.obvivio.birt.report.item.flash.core.adapter.impl.FlashScriptContextImpl;
import com.obvivio.birt.report.item.flash.core.internal.IFlashScriptContext;
import com.obvivio.birt.report.item.flash.core.util.SecurityUtil;
import com.ibm.icu.util.ULocale;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.ReportItemPresentationBase;
import org.eclipse.birt.report.engine.extension.Size;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ModuleUtil;
import org.eclipse.birt.report.model.api.VariableElementHandle;
import org.eclipse.birt.report.model.api.extension.IReportItem;

public abstract class FlashReportItemPresentationAdapter extends
		ReportItemPresentationBase implements IFlashConstants
{

	private static final Logger logger = Logger.getLogger( FlashReportItemPresentationAdapter.class.getName( ) );

	protected IFlashContentDescriptor contentDescriptor;

	public String getImageMIMEType( )
	{
		return FLASH_MIME_TYPE;
	}

	public int getOutputType( )
	{
		if ( contentDescriptor != null )
		{
			// embed Flash as HTML if HTML type
			if ( ( contentDescriptor.getType( ) & IFlashContentDescriptor.TYPE_HTML ) == IFlashContentDescriptor.TYPE_HTML )
			{
				return OUTPUT_AS_HTML_TEXT;
			}
			return OUTPUT_AS_IMAGE;
		}
		return OUTPUT_NONE;
	}

	public Size getSize( )
	{
		if ( contentDescriptor != null )
		{
			Size sz = new Size( );
			sz.setWidth( contentDescriptor.getWidth( ) );
			sz.setHeight( contentDescriptor.getHeight( ) );
			sz.setUnit( contentDescriptor.getUnit( ) );
			return sz;
		}
		return null;
	}

	/**
	 * Returns the externalized value for the key in the engine's locale when key and element are
	 * present and the lookup returns non-null, with the plain text as its default; otherwise the
	 * plain alt text, which may itself be null.
	 */
	protected String getFlashAltText( ) throws BirtException
	{
		if ( modelHandle != null )
		{
			IReportItem flashHandle = modelHandle.getReportItem( );
			if ( flashHandle instanceof FlashReportItemAdapter )
			{
				String key = ( (FlashReportItemAdapter) flashHandle ).getAltTextKey( );
				String text = ( (FlashReportItemAdapter) flashHandle ).getAltText( );
				DesignElementHandle element = ( (FlashReportItemAdapter) flashHandle ).getModelHandle( );
				if ( key != null && element != null )
				{
					// get string from resource key first
					String t = ModuleUtil.getExternalizedValue( element,
							key,
							text,
							ULocale.forLocale( locale ) );
					if ( t != null )
					{
						return t;
					}
				}
				return text;
			}
		}
		return null;
	}

	protected String getFlashVarsParam( IFlashEngineContext flashContext )
			throws BirtException
	{
		if ( modelHandle != null )
		{
			IReportItem flashHandle = modelHandle.getReportItem( );
			if ( flashHandle instanceof FlashReportItemAdapter )
			{
				List<VariableElementHandle> vars = ( (FlashReportItemAdapter) flashHandle ).getVariables( );

				// The script context is registered as global "flashContext" only while the
				// variable expressions run, so those expressions can use it; the finally block
				// removes it even when evaluation fails.
				IFlashScriptContext scriptContext = new FlashScriptContextImpl(
						flashContext );
				context.setGlobalVariable( "flashContext",
						scriptContext );

				StringBuffer sb = new StringBuffer( );

				try
				{
					// Produces name=value pairs joined by "&", with no leading separator because
					// "&" is added only for i > 0; names are appended as they are and only values
					// are encoded. For variables a and b the result is a=<encoded>&b=<encoded>; an
					// empty list gives "".
					for ( int i = 0; i < vars.size( ); i++ )
					{
						if ( i != 0 )
						{
							sb.append( "&" );
						}
						VariableElementHandle var = vars.get( i );
						sb.append( var.getVariableName( ) ).append( "=" );
						// String.valueOf turns a null result into the text "null", which is then
						// encoded like any other value.
						String value = String.valueOf( context.evaluate( var.getValue( ) ) );
						// the data URL value is encoded once more before being appended
						if ( "dataURL".equals( var.getVariableName( ) ) )
						{
							value = SecurityUtil.encode( value, "UTF-8" );
						}
						sb.append( SecurityUtil.encode( value, "UTF-8" ) );
					}
				}
				catch ( Exception e )
				{
					logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
					throw new BirtException( "com.obvivio.birt.report.item.flash.core",
							e.getLocalizedMessage( ),
							(Object[]) null,
							e );
				}
				finally
				{
					context.deleteGlobalVariable( "flashContext" );
				}

				return sb.toString( );
			}
		}
		return null;
	}

	protected IFlashEngineContext createEngineContext( IBaseResultSet[] results )
	{
		return new FlashEngineContextImpl( info, results );
	}

	protected abstract IFlashContentDescriptor createContent(
			IFlashEngineContext context ) throws BirtException;

	/**
	 * Each call replaces the stored descriptor, so a null from createContent switches output back
	 * to OUTPUT_NONE.
	 */
	public Object onRowSets( IBaseResultSet[] results ) throws BirtException
	{
		contentDescriptor = createContent( createEngineContext( results ) );

		if ( contentDescriptor != null )
		{
			return contentDescriptor.getData( );
		}

		return null;
	}

}
