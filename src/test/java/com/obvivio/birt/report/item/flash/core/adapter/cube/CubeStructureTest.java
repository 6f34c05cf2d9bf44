/*
 * Tests the cube query structure API on a GeneralFlash item added to the cube.rptdesign example.
 * setUp opens a fresh design for each test, looks up SalesCube, its Region dimension and that
 * dimension's first default-hierarchy level, and attaches a new structure from CubeStructureUtil,
 * read back from the adapter. The tests cover the single row edge, adding, inserting, finding and
 * removing dimensions and levels by name and index, measures and filters with their insert
 * positions, and the null results for foreign or missing handles.
 */
package com.obvivio.birt.report.item.flash.core.adapter.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvivio.birt.report.item.flash.core.BirtTestSupport;
import com.obvivio.birt.report.item.flash.core.adapter.FlashReportItemAdapter;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CubeStructureTest
{

	private ReportDesignHandle design;
	private CubeHandle cube;
	private DimensionHandle dimension;
	private LevelHandle level;
	private CubeQueryStructure query;

	/**
	 * Reopening the design before each test keeps structure changes from leaking between tests.
	 */
	@BeforeEach
	public void setUp( ) throws Exception
	{
		design = BirtTestSupport.openExample( "cube.rptdesign" );
		cube = design.findCube( "SalesCube" );
		dimension = cube.getDimension( "Region" );
		level = dimension.getDefaultHierarchy( ).getLevel( 0 );
		ExtendedItemHandle item = design.getElementFactory( ).newExtendedItem( "movie", "GeneralFlash" );
		design.getBody( ).add( item );
		FlashReportItemAdapter flash = (FlashReportItemAdapter) item.getReportItem( );
		// The structure is read back through getCubeQuery, so the tests act on what the adapter
		// holds.
		flash.setCubeQuery( CubeStructureUtil.createCubeQueryStructure( design ) );
		query = flash.getCubeQuery( );
	}

	@Test
	public void edgesHoldOneStructure( ) throws Exception
	{
		assertNull( query.getRowEdge( ) );
		EdgeStructure row = query.addRowEdge( );
		// A second addRowEdge gives null, so the query holds at most one row edge; identity is
		// checked through the backing model handles.
		assertNull( query.addRowEdge( ) );
		assertSame( row.getModelHandle( ), query.getRowEdge( ).getModelHandle( ) );
		assertNull( query.getColumnEdge( ) );
		// A null handle gives no edge structure.
		assertNull( CubeStructureUtil.createEdgeStructure( null ) );
	}

	@Test
	public void dimensionsAndLevelsByNameAndIndex( ) throws Exception
	{
		EdgeStructure edge = query.addRowEdge( );
		DimensionStructure first = edge.addDimension( dimension );
		// After these three calls the order is inserted, first, unnamed, and a name lookup for
		// Region finds inserted at index 0.
		DimensionStructure inserted = edge.insertDimension( dimension, 0 );
		DimensionStructure unnamed = edge.addDimension( null );
		assertEquals( 3, edge.getDimensionCount( ) );
		assertSame( inserted.getModelHandle( ), edge.getDimension( "Region" ).getModelHandle( ) );
		// A dimension added without a cube dimension is found by a null name.
		assertSame( unnamed.getModelHandle( ), edge.getDimension( (String) null ).getModelHandle( ) );
		assertNull( edge.getDimension( "Missing" ) );
		// Removing by name drops inserted at index 0, which moves first to index 0; removing index
		// 1 then drops unnamed, leaving one.
		edge.removeDimension( "Region" );
		assertSame( first.getModelHandle( ), edge.getDimension( 0 ).getModelHandle( ) );
		edge.removeDimension( 1 );
		assertEquals( 1, edge.getDimensionCount( ) );

		LevelStructure added = first.addLevel( level );
		first.insertLevel( null, 0 );
		assertEquals( 2, first.getLevelCount( ) );
		// Levels are looked up by dimension and level name joined with a slash; the added level
		// sits at index 1 behind the inserted unnamed one.
		assertSame( added.getModelHandle( ), first.getLevel( "Region/region" ).getModelHandle( ) );
		assertEquals( "region", first.getLevel( 1 ).getCubeLevel( ).getName( ) );
		assertNull( first.getLevel( "Missing" ) );
		// Removing by a null name drops the unnamed level at index 0, so the added level moves to
		// index 0.
		first.removeLevel( (String) null );
		assertSame( added.getModelHandle( ), first.getLevel( 0 ).getModelHandle( ) );
		first.removeLevel( 0 );
		assertEquals( 0, first.getLevelCount( ) );
	}

	@Test
	public void measuresAndFilters( ) throws Exception
	{
		assertEquals( 0, query.getMeasureCount( ) );
		query.addMeasure( cube.getMeasure( "amount" ) );
		assertEquals( "amount", query.getMeasure( "amount" ).getName( ) );
		assertEquals( "amount", query.getMeasure( 0 ).getName( ) );
		assertNull( query.getMeasure( "Missing" ) );
		query.removeMeasure( "amount" );
		assertEquals( 0, query.getMeasureCount( ) );

		query.addFilter( filter( "a" ) );
		// b is inserted at index 0, giving b, a; the null add stores nothing, as two removals then
		// empty the list.
		query.addFilter( filter( "b" ), 0 );
		query.addFilter( null );
		assertEquals( "b", query.getFilters( ).get( 0 ).getExpr( ) );
		query.removeFilter( query.getFilters( ).get( 0 ) );
		query.removeFilter( 0 );
		assertEquals( 0, query.getFilters( ).size( ) );

		// Level structures take filters with the same add, insert and remove rules as the query.
		LevelStructure levelStructure = query.addRowEdge( ).addDimension( dimension ).addLevel( level );
		levelStructure.addFilter( filter( "c" ) );
		levelStructure.addFilter( filter( "d" ), 0 );
		assertEquals( "d", levelStructure.getFilters( ).get( 0 ).getExpr( ) );
		// After d is inserted at 0 the list is d, c; removing index 1's handle drops c, then index
		// 0 drops d.
		levelStructure.removeFilter( levelStructure.getFilters( ).get( 1 ) );
		levelStructure.removeFilter( 0 );
		assertEquals( 0, levelStructure.getFilters( ).size( ) );
	}

	private FilterConditionElementHandle filter( String expr ) throws Exception
	{
		FilterConditionElementHandle filter = design.getElementFactory( ).newFilterConditionElement( );
		filter.setExpr( expr );
		return filter;
	}

	@Test
	public void foreignOrMissingChildrenGiveNull( ) throws Exception
	{
		EdgeStructure edge = query.addRowEdge( );
		// The level extension name finds nothing under an edge, a cube dimension handle or null,
		// while a null name is rejected with IllegalArgumentException.
		assertNull( CubeStructureUtil.getReportItem( edge.getModelHandle( ), LEVEL_NAME ) );
		assertNull( CubeStructureUtil.getReportItem( dimension, LEVEL_NAME ) );
		assertNull( CubeStructureUtil.getReportItem( null, LEVEL_NAME ) );
		assertThrows( IllegalArgumentException.class,
				( ) -> CubeStructureUtil.getReportItem( edge.getModelHandle( ), null ) );
		// The factory builds a report item for a structure handle and gives null for a null
		// handle.
		assertNotNull( new CubeStructureReportItemFactory( ).newReportItem( edge.getModelHandle( ) ) );
		assertNull( new CubeStructureReportItemFactory( ).newReportItem( null ) );
	}

	private static final String LEVEL_NAME = ICubeStructureConstants.LEVEL_STRUCTURE_EXTENSION_NAME;
}
