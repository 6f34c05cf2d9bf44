/*
 * Round-trips every property of a GeneralFlash item through save and reopen. The item carries
 * content type, URL, file and bytes, alt text and its key, two variables and a data group. It also
 * carries a cube query built against SalesCube in cube.rptdesign, with one column-edge level, a
 * measure and a filter. The reopened design must load without errors and read each value back as
 * set. The last block then checks that clearing and removing values works on the reopened handle.
 */
package com.obvivio.birt.report.item.flash.core.internal.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvivio.birt.report.item.flash.core.BirtTestSupport;
import com.obvivio.birt.report.item.flash.core.adapter.cube.CubeQueryStructure;
import com.obvivio.birt.report.item.flash.core.adapter.cube.CubeStructureUtil;
import com.obvivio.birt.report.item.flash.core.adapter.cube.DimensionStructure;

import java.nio.file.Path;

import org.eclipse.birt.report.model.api.DataGroupHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.VariableElementHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A GeneralFlash item made, saved and reopened through BIRT's design engine.
 */
public class GeneralFlashItemHandleTest
{

	@TempDir
	Path dir;

	@Test
	public void designRoundTrip( ) throws Exception
	{
		ReportDesignHandle design = BirtTestSupport.openExample( "cube.rptdesign" );
		ElementFactory factory = design.getElementFactory( );
		ExtendedItemHandle item = factory.newExtendedItem( "movie", "GeneralFlash" );
		design.getBody( ).add( item );
		// The cast shows that the GeneralFlash extension's report item is this plugin's handle
		// type, which holds the typed setters.
		GeneralFlashItemHandle flash = (GeneralFlashItemHandle) item.getReportItem( );
		flash.setContentType( "embed" );
		flash.setContentUrl( "http://localhost/movie.swf" );
		flash.setContentFile( "sample.swf" );
		// The bytes include -1, that is 0xFF, so a signed byte must survive the save and reload
		// unchanged.
		flash.setContentData( new byte[]{'F', 'W', 'S', 0, -1} );
		flash.setAltText( "A movie" );
		flash.setAltTextKey( "movie.alt" );
		for ( String name : new String[]{"first", "second"} )
		{
			VariableElementHandle var = factory.newVariableElement( name );
			var.setValue( "1 + 1" );
			flash.addVariable( var );
		}
		DataGroupHandle group = factory.newDataGroup( );
		group.setGroupName( "byRegion" );
		flash.addGroup( group );

		CubeHandle cube = design.findCube( "SalesCube" );
		DimensionHandle dimension = cube.getDimension( "Region" );
		// The edge, measure and filter are added to the object getCubeQuery returns after
		// setCubeQuery, and the reopened design is expected to contain them.
		flash.setCubeQuery( CubeStructureUtil.createCubeQueryStructure( design ) );
		CubeQueryStructure query = flash.getCubeQuery( );
		DimensionStructure dim = query.addColumnEdge( ).addDimension( dimension );
		// Level 0 of the default hierarchy; after reopening it is expected to be named region.
		dim.addLevel( dimension.getDefaultHierarchy( ).getLevel( 0 ) );
		query.addMeasure( cube.getMeasure( "amount" ) );
		FilterConditionElementHandle filter = factory.newFilterConditionElement( );
		filter.setExpr( "measure[\"amount\"] > 5" );
		query.addFilter( filter );

		String file = dir.resolve( "saved.rptdesign" ).toString( );
		design.saveAs( file );
		design = BirtTestSupport.session( ).openDesign( file );
		// The error list is passed as the failure message, so a failed load shows what was
		// rejected.
		assertEquals( 0, design.getErrorList( ).size( ), design.getErrorList( ).toString( ) );

		flash = (GeneralFlashItemHandle) ( (ExtendedItemHandle) design.findElement( "movie" ) ).getReportItem( );
		assertEquals( "embed", flash.getContentType( ) );
		assertEquals( "http://localhost/movie.swf", flash.getContentUrl( ) );
		assertEquals( "sample.swf", flash.getContentFile( ) );
		assertArrayEquals( new byte[]{'F', 'W', 'S', 0, -1}, flash.getContentData( ) );
		assertEquals( "A movie", flash.getAltText( ) );
		assertEquals( "movie.alt", flash.getAltTextKey( ) );
		assertEquals( 2, flash.getVariableCount( ) );
		assertEquals( "second", flash.getVariables( ).get( 1 ).getVariableName( ) );
		assertEquals( "1 + 1", flash.getVariables( ).get( 1 ).getValue( ) );
		assertEquals( "byRegion", flash.getGroups( ).get( 0 ).getGroupName( ) );

		query = flash.getCubeQuery( );
		// Only a column edge was added, so the row edge must read back as null.
		assertEquals( null, query.getRowEdge( ) );
		dim = query.getColumnEdge( ).getDimension( "Region" );
		assertEquals( "Region", dim.getCubeDimension( ).getName( ) );
		assertEquals( "region", dim.getLevel( 0 ).getCubeLevel( ).getName( ) );
		assertEquals( "amount", query.getMeasure( 0 ).getName( ) );
		assertEquals( "measure[\"amount\"] > 5", query.getFilters( ).get( 0 ).getExpr( ) );

		// These edits act on the reopened design, without saving again.
		flash.setContentData( null );
		flash.setCubeQuery( null );
		flash.removeVariable( 0 );
		flash.removeGroup( flash.getGroups( ).get( 0 ) );
		assertEquals( null, flash.getContentData( ) );
		assertEquals( null, flash.getCubeQuery( ) );
		// Removing index 0 moves the second variable to the front.
		assertEquals( "second", flash.getVariables( ).get( 0 ).getVariableName( ) );
		assertEquals( 0, flash.getGroupCount( ) );
	}
}
