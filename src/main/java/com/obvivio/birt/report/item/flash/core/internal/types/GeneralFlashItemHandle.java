/*
 * Wraps a design element and exposes its content type, URL, file and inline data as typed getters
 * and setters over the element's properties. Inline content is stored as Base64 text in
 * "contentData". setContentData encodes bytes to one unchunked UTF-8 string, getContentData
 * decodes that text back, and a null value clears the property or reads back as null. Setters pass
 * on any SemanticException from the model, and encoding failures are rethrown unchecked.
 */
package com.obvivio.birt.report.item.flash.core.internal.types;

import com.obvivio.birt.report.item.flash.core.adapter.FlashReportItemAdapter;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

@SuppressWarnings( "deprecation" )
public class GeneralFlashItemHandle extends FlashReportItemAdapter
		implements
			IGeneralFlashItemConstants {

	/**
	 * This constructor is package-private, so instances come from the factory in this package.
	 */
	GeneralFlashItemHandle( DesignElementHandle handle ) {
		super( handle );
	}

	public String getContentType( ) {
		return (String) model.getProperty( "contentType" ); //$NON-NLS-1$
	}

	public void setContentType( String type ) throws SemanticException{
		model.setProperty( "contentType", type ); //$NON-NLS-1$
	}

	public String getContentUrl( ) {
		return (String) model.getProperty( "contentUrl" ); //$NON-NLS-1$
	}

	public void setContentUrl( String url ) throws SemanticException{
		model.setProperty( "contentUrl", url ); //$NON-NLS-1$
	}

	public String getContentFile( ) {
		return (String) model.getProperty( "contentFile" ); //$NON-NLS-1$
	}

	public void setContentFile( String file ) throws SemanticException{
		model.setProperty( "contentFile", file ); //$NON-NLS-1$
	}

	public byte[] getContentData( ) {
		String dataString = (String) model.getProperty( "contentData" ); //$NON-NLS-1$
		if ( dataString != null ) {
			try {
				// Example: the stored text AQID decodes to the three bytes 1, 2, 3.
				return Base64.decodeBase64( dataString.getBytes( "UTF-8" ) ); //$NON-NLS-1$
			} catch ( Exception e ) {
				throw new RuntimeException( e );
			}
		}
		return null;
	}
	
	public void setContentData( byte[] data ) throws SemanticException{
		if ( data == null ) {
			model.setProperty( "contentData", null ); //$NON-NLS-1$
		} else {
			try {
				// Passing false turns off chunking, so no line breaks are added to long data.
				model.setProperty( "contentData", new String( Base64 //$NON-NLS-1$
						.encodeBase64( data, false ), "UTF-8" ) ); //$NON-NLS-1$
			} catch ( Exception e ) {
				throw new RuntimeException( e );
			}
		}
	}

}
