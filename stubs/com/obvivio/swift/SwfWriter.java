package com.obvivio.swift;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SWF library: little-endian writer of SWF values.
 */
public class SwfWriter extends ByteArrayOutputStream implements SwfConstants
{

	public SwfWriter ui8( int value )
	{
		write( value & 0xFF );
		return this;
	}

	public SwfWriter ui16( int value )
	{
		return ui8( value ).ui8( value >> 8 );
	}

	public SwfWriter ui32( int value )
	{
		return ui16( value ).ui16( value >> 16 );
	}

	public SwfWriter string( String value )
	{
		writeBytes( value.getBytes( StandardCharsets.UTF_8 ) );
		return ui8( 0 );
	}

	/**
	 * Writes a RECT from 0,0 to width,height in twips.
	 */
	public SwfWriter rect( int width, int height )
	{
		int nbits = 32 - Integer.numberOfLeadingZeros( Math.max( width, height ) ) + 1;
		StringBuilder bits = new StringBuilder( );
		for ( int value : new int[]{nbits << ( 32 - 5 ), 0, width, 0, height} )
		{
			String field = String.format( "%32s", Integer.toBinaryString( value ) ).replace( ' ', '0' );
			bits.append( bits.length( ) == 0 ? field.substring( 0, 5 ) : field.substring( 32 - nbits ) );
		}
		while ( bits.length( ) % 8 != 0 )
		{
			bits.append( '0' );
		}
		for ( int i = 0; i < bits.length( ); i += 8 )
		{
			ui8( Integer.parseInt( bits.substring( i, i + 8 ), 2 ) );
		}
		return this;
	}

	/**
	 * Writes a tag record, in the short form when the body is shorter than 63 bytes.
	 */
	public SwfWriter tag( int code, byte[] body )
	{
		if ( body.length < 63 )
		{
			ui16( ( code << 6 ) | body.length );
		}
		else
		{
			ui16( ( code << 6 ) | 0x3F ).ui32( body.length );
		}
		writeBytes( body );
		return this;
	}
}
