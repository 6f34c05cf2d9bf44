/*
 * Renders the example designs through the report engine into one shared temporary directory and
 * checks what the items produce. It covers movie params, sizes, player download links, published
 * files, wrapped data movies and flash variables. movies collects the movie param values in page
 * order, and render fails on the engine's error heading. movieText and rows read a movie back from
 * the file URL the HTML names. Only url.rptdesign gets a movie parameter.
 */
package com.obvivio.birt.report.item.flash.core.internal.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivio.birt.report.item.flash.core.BirtTestSupport;
import com.obvivio.birt.report.item.flash.core.internal.FlashObject;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the examples through the report engine and reads what the GeneralFlash items render.
 */
public class GeneralFlashReportItemPresentationTest
{

	/**
	 * Static, so JUnit makes one directory for the whole class and every test renders into it.
	 */
	@TempDir
	static Path dir;

	private static final String SAMPLE = Path.of( "examples", "sample.swf" )
			.toUri( )
			.toString( );

	private static List<String> movies( String html )
	{
		List<String> movies = new ArrayList<String>( );
		// The value is taken up to the next double quote, so it is captured as written in the
		// markup, entities included.
		Matcher m = Pattern.compile( "<param name=\"movie\" value=\"([^\"]*)\"" ).matcher( html );
		while ( m.find( ) )
		{
			movies.add( m.group( 1 ) );
		}
		return movies;
	}

	private static String render( String design, String movie, Path dir )
			throws Exception
	{
		String html = BirtTestSupport.render( design,
				"html",
				movie == null ? Collections.emptyMap( ) : Map.of( "movie", movie ),
				dir );
		// The assertion fails with the whole page as its message whenever that error heading
		// appears in the output.
		assertFalse( html.contains( "The following items have errors" ), html );
		return html;
	}

	private static String movieText( String url ) throws Exception
	{
		return BirtTestSupport.movieText( Files.readAllBytes( Path.of( new URI( url ) ) ) );
	}

	private static List<String> rows( String url ) throws Exception
	{
		return BirtTestSupport.rows( Files.readAllBytes( Path.of( new URI( url ) ) ) );
	}

	@Test
	public void urlContentRendersObjectMarkup( ) throws Exception
	{
		String html = render( "url.rptdesign", SAMPLE, dir );
		// All three items in url.rptdesign use the movie parameter as given.
		assertEquals( List.of( SAMPLE, SAMPLE, SAMPLE ), movies( html ) );
		assertTrue( html.contains( "style=\"width:400.0px;height:300.0px;\"" ) );
		assertTrue( html.contains( "<param name=\"flashvars\" value=\"title=Hello+%26+welcome&amp;count=3\"" ) );
		assertTrue( html.contains( "<param name=\"alt\" value=\"Sample movie from the bundle\"" ) );
		assertTrue( html.contains( "\"http://download.macromedia.com/" ) );

		// With an https movie URL, the download and player links switch to https as well.
		html = render( "url.rptdesign", "https://localhost:1/movie.swf", dir );
		assertTrue( html.contains( "\"https://download.macromedia.com/" ) );
		assertTrue( html.contains( "\"https://www.macromedia.com/go/getflashplayer\"" ) );
	}

	@Test
	public void sizeComesFromTheMovieOrTheItem( ) throws Exception
	{
		String html = render( "url.rptdesign", SAMPLE, dir );
		// none set, both set (10.5pt at 96 dpi is 14px), only a width in inches
		assertTrue( html.contains( "style=\" width: 400px; height: 300px;" ) );
		assertTrue( html.contains( "style=\" width: 200px; height: 14px;" ) );
		assertTrue( html.contains( "style=\" width: 2in; height: 3.125in;" ) );
	}

	@Test
	public void fileAndLibraryContentArePublishedAsFiles( ) throws Exception
	{
		List<String> movies = movies( render( "file.rptdesign", null, dir ) );
		assertEquals( 2, movies.size( ) );
		for ( String movie : movies )
		{
			// Each published file sits in the image folder of the output directory under a name
			// starting with file, and holds the sample bytes unchanged.
			assertTrue( movie.startsWith( "file:" + dir.resolve( "image" ) + "/file" ), movie );
			assertArrayEquals( BirtTestSupport.sample( ),
					Files.readAllBytes( Path.of( new URI( movie ) ) ) );
		}
		BirtTestSupport.render( "file.rptdesign", "pdf", Collections.emptyMap( ), dir );
		assertTrue( Files.size( dir.resolve( "report.pdf" ) ) > 0 );
	}

	@Test
	public void embeddedContentIsWrittenBesideTheHtml( ) throws Exception
	{
		List<String> movies = movies( render( "embed.rptdesign", null, dir ) );
		assertEquals( 1, movies.size( ) );
		assertTrue( movies.get( 0 ).endsWith( ".swf" ) );
		assertArrayEquals( BirtTestSupport.sample( ),
				Files.readAllBytes( Path.of( new URI( movies.get( 0 ) ) ) ) );
	}

	@Test
	public void dataBoundMovieIsWrapped( ) throws Exception
	{
		List<String> movies = movies( render( "data.rptdesign", null, dir ) );
		// the bound item, one nested item per list row, and the library item
		assertEquals( 5, movies.size( ) );

		// Index 0 is the bound item's wrapper, read back from its file URL.
		FlashObject wrapper = new FlashObject( movies.get( 0 ) );
		assertEquals( 8, wrapper.getVersion( ) );
		assertEquals( 400, wrapper.getWidth( ) );
		assertEquals( 300, wrapper.getHeight( ) );
		String text = movieText( movies.get( 0 ) );
		for ( String value : new String[]{"region", "amount", "_content", dir.resolve( "image" ) + "/file"} )
		{
			assertTrue( text.contains( value ), value );
		}
		assertEquals( List.of( "North,10", "South,20", "East,30" ), rows( movies.get( 0 ) ) );

		String[] regions = {"North", "South", "East"};
		// Movies 1 to 3 are the nested items, each carrying only its own list row, in the order
		// North, South, East.
		for ( int i = 0; i < 3; i++ )
		{
			assertEquals( List.of( regions[i] ), rows( movies.get( i + 1 ) ) );
		}

		// a library movie is never wrapped
		assertArrayEquals( BirtTestSupport.sample( ),
				Files.readAllBytes( Path.of( new URI( movies.get( 4 ) ) ) ) );
	}

	@Test
	public void flashContextBuildsDataUrlsAndHyperlinks( ) throws Exception
	{
		String html = render( "context.rptdesign", null, dir );
		Matcher m = Pattern.compile( "<param name=\"flashvars\" value=\"([^\"]*)\"" ).matcher( html );
		assertTrue( m.find( ) );
		String vars = m.group( 1 );
		// Decoding once gives data%3A%3Bcharset%3DUTF-8%2CNorth%252C10 and so on. Twice gives
		// data:;charset=UTF-8,North%2C10%3BSouth%2C20, and a third pass gives the rows
		// North,10;South,20.
		assertTrue( vars.contains( "dataURL=data%253A%253Bcharset%253DUTF-8%252CNorth%25252C10%25253BSouth%25252C20&amp;" ), vars );
		// Unlike dataURL, this base64 data URL is percent-encoded only once.
		assertTrue( vars.contains( "encoded=data%3A%3Bbase64%2CTm9ydGgsMTA%3D&amp;" ), vars );
		assertTrue( vars.contains( "link=https%3A%2F%2Fexample.com%2F%3Fa%3D1%26b%3D2&amp;" ), vars );
		assertTrue( vars.contains( "bookmark=%23section1&amp;" ), vars );
		// The drill link is checked only for its report and bookmark parameters, not in full.
		assertTrue( vars.contains( "drill=" ) && vars.contains( "__report%3Ddetail.rptdesign" )
				&& vars.contains( "__bookmark%3Dsection1" ), vars );
	}
}
