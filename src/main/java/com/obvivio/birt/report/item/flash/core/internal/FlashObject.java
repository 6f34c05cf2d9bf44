/*
 * Reads the header of a SWF movie once, during construction, to learn its pixel size, its file
 * version and whether its first tag enables ActionScript 3. The movie comes either from a URL
 * opened with a one-minute read timeout or from bytes held in memory. getDataStream chooses
 * between them by isEmbed, so each constructor sets its source fields before it calls init. Read
 * failures are logged rather than thrown, and any field not yet set stays at its default of zero
 * or false.
 */
package com.obvivio.birt.report.item.flash.core.internal;

import com.obvivio.swift.SwfConstants;
import com.obvivio.swift.SwfTranscoder;
import com.obvivio.swift.records.FrameHeader;
import com.obvivio.swift.records.Rect;
import com.obvivio.swift.tags.FileAttributes;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FlashObject implements SwfConstants{
	
	private static final Logger logger = Logger.getLogger( FlashObject.class
			.getName( ) );

	protected String url;
	protected String name;
	protected byte[] data;
	protected boolean isEmbed;

	protected int width;

	protected int height;

	protected int version;

	protected boolean useAs3;

	public FlashObject( String url ) {
		this.url = url;
		isEmbed = false;
		init( );
	}
	
	public FlashObject( String name, byte[] data ) {
		this.data = data;
		this.name = name;
		isEmbed = true;
		init( );
	}

	protected void init( ) {
		// Parse swf
		InputStream is = getDataStream( );
		if ( is != null ) {
			try {
				SwfTranscoder transcoder = new SwfTranscoder( is );

				FrameHeader fh = transcoder.getFrameHeader( );
				if ( fh != null ) {
					// frame size is given in twips (1/20 pixel)
					Rect size = fh.getFrameSize( );
					// Example: a frame from 0 to 11000 twips gives 550 pixels, and integer
					// division drops any fractional pixel.
					width = ( size.getMaxX( ) - size.getMinX( ) ) / 20;
					height = ( size.getMaxY( ) - size.getMinY( ) ) / 20;
				} else {
					// We don't get the top rect, use the default width and height
					width = 400;
					// 400 by 300 pixels is the fallback when the transcoder yields no frame
					// header.
					height = 300;
				}

				version = transcoder.getFileHeader( ).getVersion( );

				// FileAttributes is looked for only in version 8 or later, and only as the first
				// tag; in every other case useAs3 stays false.
				if ( version >= 8 ) {
					Iterator itr = transcoder.tagIterator( );
					if ( itr.hasNext( ) ) {
						Object firstTag = itr.next( );
						if ( firstTag instanceof FileAttributes ) {
							FileAttributes fas = (FileAttributes) firstTag;
							useAs3 = fas.allowActionScript3( );
						}
					}
				}
			} catch ( IOException e ) {
				logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
			} finally {
				try {
					// is cannot be null here, because the try is entered only for a non-null
					// stream.
					is.close( );
				} catch ( IOException e1 ) {
					logger.log( Level.SEVERE, e1.getLocalizedMessage( ), e1 );
				}
			}
		}
	}

	/**
	 * @return the version
	 */
	public int getVersion( ) {
		return version;
	}

	/**
	 * Returns the useAs3.
	 * 
	 * @return the useAs3
	 */
	public boolean isUseActionScript3( ) {
		return useAs3;
	}

	/**
	 * @return embed or not
	 */
	public boolean isEmbed( ) {
		return isEmbed;
	}
	
	/**
	 * @return the width in pixels
	 */
	public int getWidth( ) {
		return width;
	}
	
	/**
	 * @return the height in pixels
	 */
	public int getHeight( ) {
		return height;
	}
	
	protected InputStream getDataStream( ) {
		if ( !isEmbed ) {
			try {
				URLConnection conn = new URL( url ).openConnection( );
				// Only the read timeout is set here, so connecting uses the connection's default
				// timeout.
				conn.setReadTimeout( 60000 ); // 1min
				return new BufferedInputStream( conn.getInputStream( ) );
			} catch ( Exception ex ) {
				logger.log( Level.SEVERE, ex.getLocalizedMessage( ), ex );
				return null;
			}
		} else if ( data != null )
			return new ByteArrayInputStream( data );
		// An embedded object with null data gives no stream, so init leaves every field at its
		// default.
		return null;
	}
}
