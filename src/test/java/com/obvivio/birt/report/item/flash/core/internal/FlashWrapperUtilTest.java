/*
 * Exercises the wrapper movie that FlashWrapperUtil builds around a movie URL, and the
 * DataAccessor that feeds it rows. accessor makes a throwaway design with two bindings and a proxy
 * result set over two fixed rows. wrap sizes a SwfDocument to 400 by 300 points, fills it and
 * serializes it, so that FlashObject and the test support can read the bytes back. The tests check
 * the header and the rows, that each row is read once whichever way the set starts, and that a
 * failed ActionScript 3 compile ends in an ActionScript 2 movie.
 */
package com.obvivio.birt.report.item.flash.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivio.birt.report.item.flash.core.BirtTestSupport;
import com.obvivio.swift.SwfDocument;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.junit.jupiter.api.Test;

public class FlashWrapperUtilTest
{

	/**
	 * Region and amount per row; the wrapper test expects them back as "North,10" and "South,20".
	 */
	private static final Object[][] ROWS = {{"North", 10}, {"South", 20}};

	/**
	 * A DataAccessor over the rows, with bindings region and amount; onFirst puts the result set
	 * on its first row already. As the engine's, the set answers isFirst before its first next()
	 * too, and only isBeforeFirst tells the two apart.
	 */
	private static DataAccessor accessor( boolean onFirst ) throws Exception
	{
		ReportDesignHandle design = BirtTestSupport.session( ).createDesign( );
		ExtendedItemHandle item = design.getElementFactory( ).newExtendedItem( "f", "GeneralFlash" );
		design.getBody( ).add( item );
		List<ComputedColumnHandle> bindings = new ArrayList<ComputedColumnHandle>( );
		for ( String name : new String[]{"region", "amount"} )
		{
			ComputedColumn column = StructureFactory.newComputedColumn( item, name );
			column.setDataType( "region".equals( name ) ? "string" : "integer" );
			bindings.add( item.addColumnBinding( column, false ) );
		}
		// A one-element array so the proxy's lambda can move the cursor: -1 means before the first
		// row and 0 means on it, as isBeforeFirst and isFirst below read it.
		int[] pos = {onFirst ? 0 : -1};
		IQueryResultSet rset = (IQueryResultSet) Proxy.newProxyInstance( FlashWrapperUtilTest.class.getClassLoader( ),
				new Class<?>[]{IQueryResultSet.class},
				( proxy, method, args ) -> {
					switch ( method.getName( ) )
					{
						case "isEmpty" :
							return false;
						case "isFirst" :
							return pos[0] <= 0;
						case "isBeforeFirst" :
							return pos[0] < 0;
						case "next" :
							// From -1 the cursor lands on row 0; from 1 it reaches 2, equal to
							// ROWS.length, and answers false.
							return ++pos[0] < ROWS.length;
						case "evaluate" :
							// Column 0 is chosen when the expression mentions region, and column 1
							// for anything else.
							return ROWS[pos[0]][args[0].toString( ).contains( "region" ) ? 0 : 1];
					}
					throw new UnsupportedOperationException( method.getName( ) );
				} );
		return new DataAccessor( rset, bindings );
	}

	private static byte[] wrap( SwfDocument doc, DataAccessor da ) throws Exception
	{
		doc.setFrameSizeInPoint( 400, 300 );
		// The movie is read only from doc.write below, not from the stream handed to
		// createWrapperContent.
		FlashWrapperUtil.createWrapperContent( doc, new ByteArrayOutputStream( ), da, "http://localhost/movie.swf" );
		ByteArrayOutputStream bos = new ByteArrayOutputStream( );
		doc.write( bos );
		return bos.toByteArray( );
	}

	@Test
	public void wrapperCarriesTheRowsAndLoadsTheMovie( ) throws Exception
	{
		byte[] movie = wrap( new SwfDocument( 8, true ), accessor( false ) );
		FlashObject fo = new FlashObject( "<embed>", movie );
		assertEquals( 8, fo.getVersion( ) );
		assertEquals( 400, fo.getWidth( ) );
		assertEquals( 300, fo.getHeight( ) );
		assertEquals( List.of( "North,10", "South,20" ), BirtTestSupport.rows( movie ) );
		String text = BirtTestSupport.movieText( movie );
		for ( String value : new String[]{"region", "amount", "integer", "LocalDataObject", "DataConnection", "_content", "http://localhost/movie.swf"} )
		{
			assertTrue( text.contains( value ), value );
		}
	}

	@Test
	public void firstRowIsReadOnceWhetherTheResultSetIsOnItOrNotMovedYet( ) throws Exception
	{
		// Both starting positions must give the same trace: North after the first next, amount 20
		// after the second, and false on the third.
		for ( boolean onFirst : new boolean[]{true, false} )
		{
			DataAccessor da = accessor( onFirst );
			assertTrue( da.next( ) );
			assertEquals( "North", da.getValue( "region" ) );
			assertTrue( da.next( ) );
			assertEquals( 20, da.getValue( "amount" ) );
			assertFalse( da.next( ) );
			assertEquals( null, da.getValue( "unknown" ) );
		}
	}

	@Test
	public void actionScript3FallsBackToActionScript2WhenTheCompilerFails( ) throws Exception
	{
		// Version 9 with ActionScript 3 requested. The test's own Compiler class makes the compile
		// fail, so the wrapper is expected to clear the flag and still carry the rows.
		SwfDocument doc = new SwfDocument( 9, true );
		doc.setAllowActionScript3( true );
		byte[] movie = wrap( doc, accessor( false ) );
		assertFalse( doc.isAllowActionScript3( ) );
		assertFalse( new FlashObject( "<embed>", movie ).isUseActionScript3( ) );
		assertTrue( BirtTestSupport.movieText( movie ).contains( "North" ) );
	}
}
