/*
 * Builds the HTML object markup for a Flash report item from one of three sources: a URL
 * expression, a file or library resource, or bytes stored on the item. createContent resolves the
 * source into a content URL through the engine context and then either emits the markup directly
 * or, for non-AS3 content with column bindings and query result sets, generates a wrapper SWF and
 * embeds that instead. Displayed size comes from the item's width and height properties, falling
 * back to the movie's own dimensions. setModelObject must run first, because until flashHandle is
 * set createContent returns null.
 */
package com.obvivio.birt.report.item.flash.core.internal.types;

import com.obvivio.birt.report.item.flash.core.IFlashContentDescriptor;
import com.obvivio.birt.report.item.flash.core.IFlashEngineContext;
import com.obvivio.birt.report.item.flash.core.adapter.FlashReportItemPresentationAdapter;
import com.obvivio.birt.report.item.flash.core.adapter.impl.FlashContentImpl;
import com.obvivio.birt.report.item.flash.core.internal.DataAccessor;
import com.obvivio.birt.report.item.flash.core.internal.FlashObject;
import com.obvivio.birt.report.item.flash.core.internal.FlashWrapperUtil;
import com.obvivio.birt.report.item.flash.core.util.HtmlUtil;
import com.obvivio.swift.SwfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExpressionHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.extension.ExtendedElementException;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import org.eclipse.birt.report.model.api.util.DimensionUtil;

/**
 * Presentation of the General Flash report item.
 * 
 * It renders the Flash content as HTML object markup and, when column
 * bindings provide data, wraps the SWF in a wrapper movie that feeds the
 * data from the BIRT report to it.
 */

public class GeneralFlashReportItemPresentation extends
		FlashReportItemPresentationAdapter implements IGeneralFlashItemConstants {
	private static final Logger logger = Logger.getLogger( GeneralFlashReportItemPresentation.class.getName( ));
	/**
	 * Set by setModelObject; if getReportItem throws it keeps its previous value, so createContent
	 * yields nothing and sizing falls back to the movie's dimensions.
	 */
	private GeneralFlashItemHandle flashHandle;

	@Override
	public void setModelObject( ExtendedItemHandle modelHandle ) {
		super.setModelObject( modelHandle );
		try {
			// A failed lookup is only logged, leaving flashHandle unchanged.
			flashHandle = (GeneralFlashItemHandle) modelHandle.getReportItem( );
		} catch ( ExtendedElementException e ) {
			logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
		}
	}

	@Override
	protected IFlashContentDescriptor createContent(
			IFlashEngineContext flashContext ) throws BirtException {
		if ( flashHandle == null ) {
			return null;
		}
		// URL source: the URL may be a literal or an expression evaluated at render time.
		if ( CONTENT_TYPE_URL.equals( flashHandle.getContentType( ) ) ) {
			ExpressionHandle contentUrlHandle = flashHandle.getModelHandle( )
					.getExpressionProperty( CONTENT_URL_PROP );
			String userUrl = null;
			if ( contentUrlHandle != null ) {
				// A "constant" expression is used verbatim, a typed one is evaluated with its type
				// and an untyped one is evaluated directly; a null result stays null instead of
				// becoming "null".
				if ( "constant".equals( contentUrlHandle.getType( ) ) ) {
					userUrl = contentUrlHandle.getStringExpression( );
				} else if ( contentUrlHandle.getType( ) != null ) {
					Object urlObj = flashContext.evaluate( contentUrlHandle.getType( ),
							contentUrlHandle.getStringExpression( ) );
					userUrl = urlObj == null ? null : String.valueOf( urlObj );
				} else {
					Object urlObj = flashContext.evaluate( contentUrlHandle.getStringExpression( ) );
					userUrl = urlObj == null ? null : String.valueOf( urlObj );
				}
			}
			// The context decides the final URL; when it returns null no content is produced.
			String contentUrl = flashContext.createContentURL( IFlashEngineContext.CONTENT_TYPE_URL, userUrl, null );
			if ( contentUrl == null ) {
				return null;
			}
			FlashObject fo = new FlashObject( userUrl );
			// AS3 movies are never wrapped; they are rendered as they are.
			if ( fo.isUseActionScript3( ) ) {
				return createDirectContent( fo, contentUrl, flashContext );
			}
			
			// A wrapper is built only when at least one data accessor exists, otherwise the movie
			// is shown directly.
			DataAccessor[] das = createDataAccessor( flashContext.getResultSets( ) );
			if(das == null || das.length == 0)
			{
				return createDirectContent( fo, contentUrl, flashContext );
			}
			else
			{
				return createWrapperContent( das, fo, contentUrl, flashContext );
			}
		}
		else if ( CONTENT_TYPE_FILE.equals( flashHandle.getContentType( ) ) || CONTENT_TYPE_LIBRARY.equals( flashHandle.getContentType( ) ) ) {
			// File and library sources resolve their path the same way; they differ only in that
			// library content is always rendered directly.
			ExpressionHandle contentFileHandle = flashHandle.getModelHandle( )
					.getExpressionProperty( CONTENT_FILE_PROP );
			String filePath = null;
			if ( contentFileHandle != null ) {
				if ( "constant".equals( contentFileHandle.getType( ) ) ) {
					filePath = contentFileHandle.getStringExpression( );
				} else if ( contentFileHandle.getType( ) != null ) {
					Object urlObj = flashContext.evaluate( contentFileHandle.getType( ),
							contentFileHandle.getStringExpression( ) );
					filePath = urlObj == null ? null : String.valueOf( urlObj );
				} else {
					Object fileObj = flashContext.evaluate( contentFileHandle.getStringExpression( ) );
					filePath = fileObj == null ? null : String.valueOf( fileObj );
				}
			}
			
			//the path is resolved, let's check if there is a BIRT resource
			ReportDesignHandle reportDesign = context.getDesignHandle( );
			// Looks the path up among the design's image resources; when found, the resource URL
			// replaces the path, otherwise the path is kept as given.
			URL uri = reportDesign.findResource( filePath, IResourceLocator.IMAGE, context
				.getAppContext( ) );
			if ( uri != null )
				filePath = uri.toExternalForm( );
			
			// PDF output uses the resolved path directly
			String contentUrl = filePath;
			// Every format except PDF routes the path through the context to get a servable URL.
			if ( !"pdf".equalsIgnoreCase( info.getOutputFormat( ) ))
			{
				contentUrl = flashContext.createContentURL( IFlashEngineContext.CONTENT_TYPE_FILE, filePath, null );
			}
 
			if ( contentUrl == null ) {
				return null;
			}
			FlashObject fo = new FlashObject( filePath );
			// Library content skips the data wrapper even when bindings exist.
			if ( fo.isUseActionScript3( ) || CONTENT_TYPE_LIBRARY.equals( flashHandle.getContentType( ) )) {
				return createDirectContent( fo, contentUrl, flashContext );
			}
			
			DataAccessor[] das = createDataAccessor( flashContext.getResultSets( ) );
			if(das == null || das.length == 0)
			{
				return createDirectContent( fo, contentUrl, flashContext );
			}
			else
			{
				return createWrapperContent( das, fo, contentUrl, flashContext );
			}
		} else if ( CONTENT_TYPE_EMBED.equals( flashHandle.getContentType( ) ) ) {
			// Embedded content is the raw bytes held on the item, handed to the context to obtain
			// a URL.
			byte[] cdata = flashHandle.getContentData( );
			// CONTENT_TYPE_EMBED is also used for the generated wrapper bytes in
			// createWrapperContent.
			String contentUrl = flashContext.createContentURL( IFlashEngineContext.CONTENT_TYPE_EMBED, cdata, null );
			if ( contentUrl == null ) {
				return null;
			}
			FlashObject fo = new FlashObject( "<embed>", cdata );
			if ( fo.isUseActionScript3( ) ) {
				return createDirectContent( fo, contentUrl, flashContext );
			}
			
			DataAccessor[] das = createDataAccessor( flashContext.getResultSets( ) );
			if(das == null || das.length == 0)
			{
				return createDirectContent( fo, contentUrl, flashContext );
			}
			else
			{
				return createWrapperContent( das, fo, contentUrl,  flashContext );
			}
		}
		
		// An unknown or null content type produces no content.
		return null;
	}
	
	/**
	 * Returns a descriptor holding the computed size, type flags and markup: an outer object for
	 * IE, identified by classid, wraps a standard object inside conditional comments, and both
	 * carry the same parameters.
	 */
	private IFlashContentDescriptor createDirectContent( FlashObject fo, String contentUrl, IFlashEngineContext flashContext ) throws BirtException
	{
		// TYPE_HTML is always set; TYPE_AS3 is OR'ed in for AS3 movies.
		int type = IFlashContentDescriptor.TYPE_HTML;
		if ( fo.isUseActionScript3( ) ) {
			type |= IFlashContentDescriptor.TYPE_AS3;
		}
		Object[] size = getFlashSizeSetting( fo );
		
		String flashVarParam = getFlashVarsParam( flashContext );
		String altText = getFlashAltText( );
		// The flashvars and alt parameters are omitted when empty; the alt text is HTML-encoded,
		// while the flashvars value is inserted as it is.
		String flashVarAttrib = ( flashVarParam == null || flashVarParam.length( ) == 0 ) ? ""
				: "<param name=\"flashvars\" value=\"" + flashVarParam + "\" />";
		String altAttrib = ( altText == null || altText.length( ) == 0 ) ? ""
				: "<param name=\"alt\" value=\""
						+ HtmlUtil.encode( altText ) + "\" />";
		
		String schema = "http";
		if ( contentUrl != null && contentUrl.toLowerCase( ).startsWith( "https:" ) )
		{
			schema = "https";
		}
		
		// size holds boxed floats for width and height, then the unit string, as built by
		// getFlashSizeSetting.
		return new FlashContentImpl(
			((Float)size[0] ).floatValue( ), 
			((Float)size[1] ).floatValue( ),
			size[2].toString( ), 
			type, 
			"<div>"
			+ "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" "
			+ "codebase=\"" + schema + "://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\" "
			+ "style=\"width:" + getFlashWidth( fo ) + "; height:" + getFlashHeight( fo ) + "\">"
			+ "<param name=\"movie\" value=\"" + contentUrl + "\" />"
			+ flashVarAttrib
			+ altAttrib
			+ "<param name=\"wmode\" value=\"transparent\" />"
			+ "<param name=\"allowScriptAccess\" value=\"always\" />"
			+ "<param name=\"quality\" value=\"high\" />"
			+ "<param name=\"asversion\" value=\"" + ( fo.isUseActionScript3( ) ? 3 : 2 ) + "\" />"
			+ "<!--[if !IE]> <-->"
			+ "<object data=\"" + contentUrl	+ "\" "
			+ "style=\"width:" + getFlashWidth( fo ) + "; height:" + getFlashHeight( fo ) + "\" "
			+ "type=\"application/x-shockwave-flash\">"
			+ flashVarAttrib
			+ altAttrib
			+ "<param name=\"wmode\" value=\"transparent\" />"
			+ "<param name=\"allowScriptAccess\" value=\"always\" />"
			+ "<param name=\"quality\" value=\"high\" />"
			+ "<param name=\"asversion\" value=\"" + ( fo.isUseActionScript3( ) ? 3 : 2 ) + "\" />"
			+ "<param name=\"pluginurl\" value=\"" + schema + "://www.macromedia.com/go/getflashplayer\" />"
			+ "</object>"
			+ "<!--><![endif]-->"
			+ "</object>"
			+ "</div>" );
	}
	
	/**
	 * Produces the CSS width: the item's width property as measure plus units, e.g. "5.0in", or
	 * else the movie's width in pixels, e.g. "550.0px".
	 */
	private String getFlashWidth( FlashObject fo )
	{
		float width = fo.getWidth( );
		if ( flashHandle != null )
		{
			DimensionValue widthValue = (DimensionValue) flashHandle
			.getModelHandle( ).getProperty( "width" );
			if ( widthValue != null )
			{
				return widthValue.getMeasure( ) + widthValue.getUnits( );
			}
		}
		return width + "px";
	}
	
	/**
	 * Same rule as getFlashWidth, applied to the height property.
	 */
	private String getFlashHeight( FlashObject fo )
	{
		float height = fo.getHeight( );
		if ( flashHandle != null )
		{
			DimensionValue heightValue = (DimensionValue) flashHandle
			.getModelHandle( ).getProperty( "height" );
			if ( heightValue != null )
			{
				return heightValue.getMeasure( ) + heightValue.getUnits( );
			}
		}
		return height + "px";
	}
	
	/**
	 * Returns {width, height, unit} in one unit. When both properties are set, the width's unit
	 * wins and the height is converted to it; a px width converts the height through pt using the
	 * resolution, e.g. 3in → 216pt → 288px at 96 dpi. When only one property is set, the other
	 * side is converted from the movie's pixel size into that unit. When neither is set, the
	 * movie's pixel size is returned.
	 */
	private Object[] getFlashSizeSetting( FlashObject fo ) 
	{
		float width = fo.getWidth( );
		float height = fo.getHeight( );
		String unit = "px";
		if ( flashHandle != null )
		{
			DimensionValue widthValue = (DimensionValue) flashHandle
			.getModelHandle( ).getProperty( "width" );
			DimensionValue heightValue = (DimensionValue) flashHandle
					.getModelHandle( ).getProperty( "height" );
			if ( widthValue != null && heightValue != null )
			{
				unit = widthValue.getUnits( );
				width = (float)widthValue.getMeasure( );
				if ( "px".equals( unit ) )
				{
					if(!"px".equals( heightValue.getUnits( ) ))
					{
						height = convertPtToPx((float)DimensionUtil.convertTo( heightValue,
								heightValue.getUnits( ), "pt" )
								.getMeasure( ));
					}
					else
					{
						height = (float)heightValue.getMeasure( );
					}
				}
				else
				{
					height = (float)DimensionUtil.convertTo( heightValue,
							heightValue.getUnits( ), unit )
							.getMeasure( );
				}
			}
			else if(widthValue != null && heightValue == null)
			{
				unit = widthValue.getUnits( );
				width = (float)widthValue.getMeasure( );
				// With a px width, the movie's pixel height already matches and is kept.
				if(!"px".equals( unit ))
				{
					height = (float)DimensionUtil
							.convertTo(
									convertPxToPt( (int) height ),
									"pt", unit ).getMeasure( );
				}
			}
			else if(widthValue == null && heightValue != null)
			{
				unit = heightValue.getUnits( );
				height = (float)heightValue.getMeasure( );
				if( !"px".equals( unit ) )
				{
					width = (float)DimensionUtil
							.convertTo(
									convertPxToPt( (int) width ),
									"pt", unit ).getMeasure( );
				}
			}
		}
		
		return new Object[]{width,height,unit};
	}
	
	/**
	 * Builds a wrapper SWF (version 9 with AS3 enabled when the movie is AS3, otherwise version 8)
	 * sized to the wrapped movie. FlashWrapperUtil fills it from the first data accessor and the
	 * content URL, and the bytes are registered as embedded content so the markup points at the
	 * wrapper.
	 */
	private IFlashContentDescriptor createWrapperContent( DataAccessor[] das, 
			FlashObject fo, String contentUrl, IFlashEngineContext flashContext) throws BirtException
	{
		//flash wrapper for data
		if(contentUrl != null)
		{
			SwfDocument doc = null;
			ByteArrayOutputStream output = null;
			// For AS3, FlashWrapperUtil writes into output; otherwise output stays null and the
			// document is serialized afterwards.
			if(fo.isUseActionScript3())
			{
				doc = new SwfDocument( 9, true );
				doc.setAllowActionScript3( true );
				output = new ByteArrayOutputStream( );
			}
			else
			{
				doc = new SwfDocument( 8, true );
			}
			
			//set the frame size of the wrapper to the size of the wrapped content
			doc.setFrameSizeInPoint( fo.getWidth( ), fo.getHeight( ) );
			
			try
			{
				// Only the first accessor feeds the wrapper; any further result sets are ignored
				// here.
				FlashWrapperUtil.createWrapperContent( doc, output, das[0], contentUrl );
				byte[] data = null;
				if(output != null && doc.isAllowActionScript3( ))
				{
					data = output.toByteArray( );
				}
				else
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream( );
					doc.write( bos );
					bos.close( );
					data = bos.toByteArray( );
				}
			    
			    String wrapperUrl = flashContext.createContentURL( IFlashEngineContext.CONTENT_TYPE_EMBED, data, null );
				return createDirectContent( fo, wrapperUrl, flashContext );
			}
			catch(IOException e)
			{
				// Serialization failures are logged and then rethrown as a BirtException carrying
				// the cause.
				logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
				throw new BirtException("com.obvivio.birt.report.item.flash.core", e.getLocalizedMessage( ), (Object[]) null, e);
			}
		}
		
		// Without a content URL nothing is wrapped.
		return null;
	}
	
	/**
	 * Returns one accessor per query result set, in order, all sharing the item's full list of
	 * column bindings; returns null when there are no result sets, no bindings or no query result
	 * sets.
	 */
	private DataAccessor[] createDataAccessor(IBaseResultSet[] rsets) throws BirtException
	{
		if ( rsets != null ) 
		{
			List<ComputedColumnHandle> bindings = new ArrayList<ComputedColumnHandle>( );
			Iterator<ComputedColumnHandle> itr = modelHandle.columnBindingsIterator( );
			while( itr.hasNext( ) )
			{
				bindings.add( itr.next( ) );
			}
			if(bindings.size( ) == 0)
			{
				return null;
			}
			
			List<DataAccessor> accessors = new ArrayList<DataAccessor>( );
			for( int i=0; i<rsets.length; ++i )
			{
				// Result sets of other kinds are skipped.
				if(rsets[i] instanceof IQueryResultSet )
				{
					accessors.add( new DataAccessor((IQueryResultSet)rsets[i], bindings) );
				}
			}
			
			if(accessors.size( ) == 0)
			{
				return null;
			}
			
			return accessors.toArray( new DataAccessor[accessors.size( )] );
		}
		
		return null;		
	}
	
	/**
	 * Converts with pt = px × 72 / dpi, e.g. 96px at 96 dpi gives 72pt; it refreshes the inherited
	 * dpi field from the presentation config on each call.
	 */
	private DimensionValue convertPxToPt( int measureValue )
	{
		dpi = getPresentationConfig( ).getResolution( );
		return new DimensionValue( ( measureValue * 72.0 ) / dpi, "pt" );
	}
	
	private int convertPtToPx( float measureValue )
	{
		dpi = getPresentationConfig( ).getResolution( );
		// The scaled value is cast, so 72pt at 96 dpi gives 96px, and 10.5pt gives 14px.
		return (int) ( measureValue * dpi / 72 );
	}
	
}
