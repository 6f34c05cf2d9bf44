/*
 * Collects tags in call order and writes them after the frame RECT, a fixed 12 fps rate and the
 * frame count, with FileAttributes first from version 8; CWS deflates only the body after the
 * 8-byte header.
 */
package com.obvivio.swift;

import com.obvivio.swift.elements.Layer;
import com.obvivio.swift.tags.DoAction;
import com.obvivio.swift.tags.FileAttributes;
import com.obvivio.swift.tags.Tag;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the SWF library: a movie built tag by tag and written as SWF bytes.
 */
public class SwfDocument implements SwfConstants
{

	private int version;
	private boolean compressed;
	private boolean allowActionScript3;
	private int width, height;
	private int characterID, depth, frameCount;
	private List<Tag> tags = new ArrayList<Tag>( );

	public SwfDocument( int version, boolean compressed )
	{
		this.version = version;
		this.compressed = compressed;
	}

	public int getVersion( )
	{
		return version;
	}

	public boolean isAllowActionScript3( )
	{
		return allowActionScript3;
	}

	public void setAllowActionScript3( boolean allowActionScript3 )
	{
		this.allowActionScript3 = allowActionScript3;
	}

	/**
	 * Sets the frame size; 20 twips make a point.
	 */
	public void setFrameSizeInPoint( float width, float height )
	{
		this.width = Math.round( width * 20 );
		this.height = Math.round( height * 20 );
	}

	public int generateCharacterID( )
	{
		return ++characterID;
	}

	public void add( DoAction doAction )
	{
		tags.add( doAction );
	}

	/**
	 * Places the layer at the next depth.
	 */
	public void add( Layer layer )
	{
		int layerDepth = ++depth;
		tags.add( out -> layer.write( out, layerDepth ) );
	}

	/**
	 * Closes the current frame with a ShowFrame.
	 */
	public void addFrame( )
	{
		frameCount++;
		tags.add( out -> out.tag( TAG_SHOW_FRAME, new byte[0] ) );
	}

	public void write( OutputStream os ) throws IOException
	{
		SwfWriter body = new SwfWriter( ).rect( width, height );
		body.ui16( 12 << 8 ).ui16( frameCount );
		if ( version >= 8 )
		{
			new FileAttributes( allowActionScript3 ).write( body );
		}
		for ( Tag tag : tags )
		{
			tag.write( body );
		}
		body.tag( TAG_END, new byte[0] );

		SwfWriter header = new SwfWriter( );
		header.writeBytes( ( compressed ? "CWS" : "FWS" ).getBytes( "US-ASCII" ) );
		header.ui8( version ).ui32( 8 + body.size( ) );
		os.write( header.toByteArray( ) );
		if ( compressed )
		{
			DeflaterOutputStream dos = new DeflaterOutputStream( os );
			body.writeTo( dos );
			dos.finish( );
		}
		else
		{
			body.writeTo( os );
		}
	}
}
