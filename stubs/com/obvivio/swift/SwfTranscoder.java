/*
 * Reads the whole stream, inflates a CWS body behind the kept 8-byte header, then parses the RECT
 * and tags up to End; frame rate and count are skipped, FileAttributes keeps only its ActionScript
 * 3 bit, other tags stay raw bytes, and reading past the data becomes an IOException for a
 * truncated movie.
 */
package com.obvivio.swift;

import com.obvivio.swift.records.FileHeader;
import com.obvivio.swift.records.FrameHeader;
import com.obvivio.swift.records.Rect;
import com.obvivio.swift.tags.FileAttributes;
import com.obvivio.swift.tags.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the SWF library: parses a plain (FWS) or zlib-compressed (CWS) movie into its
 * headers and tags.
 */
public class SwfTranscoder implements SwfConstants
{

	private FileHeader fileHeader;
	private FrameHeader frameHeader;
	private List<Object> tags = new ArrayList<Object>( );

	private byte[] data;
	private int pos;
	private int bitPos;

	public SwfTranscoder( InputStream is ) throws IOException
	{
		data = is.readAllBytes( );
		if ( data.length < 8 || data[1] != 'W' || data[2] != 'S'
				|| ( data[0] != 'F' && data[0] != 'C' ) )
		{
			throw new IOException( "Not a SWF movie" );
		}
		fileHeader = new FileHeader( data[3] & 0xFF );
		if ( data[0] == 'C' )
		{
			inflate( );
		}
		pos = 8;
		try
		{
			int nbits = bits( 5, false );
			int[] rect = new int[4];
			for ( int i = 0; i < 4; i++ )
			{
				rect[i] = bits( nbits, true );
			}
			if ( bitPos != 0 )
			{
				bitPos = 0;
				pos++;
			}
			pos += 4; // frame rate and frame count
			frameHeader = new FrameHeader( new Rect( rect[0], rect[1], rect[2], rect[3] ) );
			while ( pos + 2 <= data.length )
			{
				int header = ui16( );
				int code = header >> 6;
				int length = header & 0x3F;
				if ( length == 0x3F )
				{
					length = ui16( ) | ( ui16( ) << 16 );
				}
				if ( code == TAG_END )
				{
					break;
				}
				final byte[] body = new byte[length];
				System.arraycopy( data, pos, body, 0, length );
				pos += length;
				if ( code == TAG_FILE_ATTRIBUTES )
				{
					tags.add( new FileAttributes( ( body[0] & 0x08 ) != 0 ) );
				}
				else
				{
					tags.add( (Tag) out -> out.tag( code, body ) );
				}
			}
		}
		catch ( IndexOutOfBoundsException e )
		{
			throw new IOException( "Truncated SWF movie", e );
		}
	}

	private void inflate( ) throws IOException
	{
		Inflater inflater = new Inflater( );
		inflater.setInput( data, 8, data.length - 8 );
		ByteArrayOutputStream bos = new ByteArrayOutputStream( );
		bos.write( data, 0, 8 );
		byte[] buffer = new byte[4096];
		try
		{
			while ( !inflater.finished( ) )
			{
				int n = inflater.inflate( buffer );
				if ( n == 0 && ( inflater.needsInput( ) || inflater.needsDictionary( ) ) )
				{
					break;
				}
				bos.write( buffer, 0, n );
			}
		}
		catch ( DataFormatException e )
		{
			throw new IOException( e );
		}
		finally
		{
			inflater.end( );
		}
		data = bos.toByteArray( );
	}

	private int bits( int count, boolean signed )
	{
		int value = 0;
		for ( int i = 0; i < count; i++ )
		{
			int bit = ( data[pos] >> ( 7 - bitPos ) ) & 1;
			value = ( value << 1 ) | bit;
			if ( ++bitPos == 8 )
			{
				bitPos = 0;
				pos++;
			}
		}
		if ( signed && count > 0 && ( value >> ( count - 1 ) ) != 0 )
		{
			value -= 1 << count;
		}
		return value;
	}

	private int ui16( )
	{
		int value = ( data[pos] & 0xFF ) | ( ( data[pos + 1] & 0xFF ) << 8 );
		pos += 2;
		return value;
	}

	public FileHeader getFileHeader( )
	{
		return fileHeader;
	}

	public FrameHeader getFrameHeader( )
	{
		return frameHeader;
	}

	/**
	 * The tags in movie order: FileAttributes as its own class, every other tag as a Tag that
	 * writes its record back.
	 */
	public Iterator<Object> tagIterator( )
	{
		return tags.iterator( );
	}
}
