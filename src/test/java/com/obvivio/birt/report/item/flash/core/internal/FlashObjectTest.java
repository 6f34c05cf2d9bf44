/*
 * Checks what FlashObject reads from a movie: frame size, SWF version and the ActionScript 3 flag.
 * The movie can come from a file URL or from embedded bytes, plain or compressed by compress. The
 * sample is patched in place, first to set the flag and then to lower its version. Input that
 * cannot be read must leave every value zero or false.
 */
package com.obvivio.birt.report.item.flash.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivio.birt.report.item.flash.core.BirtTestSupport;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

public class FlashObjectTest
{

	/** Offset of the sample's FileAttributes flags: header 8, frame RECT 8, rate and count 4, tag 2 */
	private static final int FILE_ATTRIBUTES_FLAGS = 22;

	/**
	 * The movie as a CWS movie: everything after byte 8 deflated.
	 */
	private static byte[] compress( byte[] plain ) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream( );
		// The signature becomes C, while bytes 1 to 7 (the rest of the signature, the version and
		// the length) are copied unchanged, so the length field still counts the uncompressed
		// size.
		bos.write( 'C' );
		bos.write( plain, 1, 7 );
		DeflaterOutputStream dos = new DeflaterOutputStream( bos );
		dos.write( plain, 8, plain.length - 8 );
		dos.finish( );
		return bos.toByteArray( );
	}

	private static void assertMovie( FlashObject fo, int version, boolean as3 )
	{
		assertEquals( 400, fo.getWidth( ) );
		assertEquals( 300, fo.getHeight( ) );
		assertEquals( version, fo.getVersion( ) );
		assertEquals( as3, fo.isUseActionScript3( ) );
	}

	@Test
	public void readsPlainAndCompressedMovies( ) throws Exception
	{
		assertMovie( new FlashObject( Path.of( "examples", "sample.swf" ).toUri( ).toString( ) ), 8, false );
		assertMovie( new FlashObject( "<embed>", compress( BirtTestSupport.sample( ) ) ), 8, false );

		byte[] as3 = BirtTestSupport.sample( );
		// Setting bit 0x08 of the flags byte is what the next assertions expect to be reported as
		// ActionScript 3.
		as3[FILE_ATTRIBUTES_FLAGS] |= 0x08;
		assertMovie( new FlashObject( "<embed>", as3 ), 8, true );
		assertMovie( new FlashObject( "<embed>", compress( as3 ) ), 8, true );

		// before version 8 there are no file attributes to read
		as3[3] = 7;
		// Byte 3 is the header's version byte; with it at 7, the flag set above is no longer
		// reported.
		assertMovie( new FlashObject( "<embed>", as3 ), 7, false );
	}

	@Test
	public void unreadableInputLeavesZeros( ) throws Exception
	{
		for ( FlashObject fo : new FlashObject[]{
				new FlashObject( "<embed>", "not a movie".getBytes( ) ),
				new FlashObject( "<embed>", null ),
				new FlashObject( Path.of( "examples", "missing.swf" ).toUri( ).toString( ) )} )
		{
			assertEquals( 0, fo.getWidth( ) );
			assertEquals( 0, fo.getHeight( ) );
			assertEquals( 0, fo.getVersion( ) );
			assertFalse( fo.isUseActionScript3( ) );
		}
		// An item built from null bytes still reports itself as embedded.
		assertTrue( new FlashObject( "<embed>", null ).isEmbed( ) );
	}
}
