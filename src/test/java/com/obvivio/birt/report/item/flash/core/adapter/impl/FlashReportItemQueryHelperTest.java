/*
 * Tests FlashReportItemQueryHelper.createBaseQuery on GeneralFlash items in the example designs.
 * Each test opens a design through newItem or directly, configures the item with a data set,
 * parameter and column bindings, filters, sorts, groups or a cube query structure, then builds the
 * query with a direct-presentation model adapter and checks the definitions that come out. The
 * cases cover a data set query, group intervals and directions, an undefined data set, an item
 * with no data set run as a subquery of its parent or alone, and a cube item with and without its
 * stored structure.
 */
package com.obvivio.birt.report.item.flash.core.adapter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivio.birt.report.item.flash.core.BirtTestSupport;
import com.obvivio.birt.report.item.flash.core.adapter.FlashReportItemAdapter;
import com.obvivio.birt.report.item.flash.core.adapter.cube.CubeQueryStructure;

import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.model.api.DataGroupHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.elements.structures.AggregationArgument;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.FilterCondition;
import org.eclipse.birt.report.model.api.elements.structures.ParamBinding;
import org.eclipse.birt.report.model.api.elements.structures.SortKey;
import org.junit.jupiter.api.Test;

/**
 * The queries built for GeneralFlash items of real designs.
 */
public class FlashReportItemQueryHelperTest
{

	/**
	 * Set by newItem or the cube test; query needs it to open the data session.
	 */
	private ReportDesignHandle design;

	/**
	 * Each call reopens the example, so items from earlier calls are gone.
	 */
	private ExtendedItemHandle newItem( String example ) throws Exception
	{
		design = BirtTestSupport.openExample( example );
		ExtendedItemHandle item = design.getElementFactory( ).newExtendedItem( "probe", "GeneralFlash" );
		design.getBody( ).add( item );
		return item;
	}

	private IDataQueryDefinition query( ReportItemHandle item,
			IDataQueryDefinition parent ) throws Exception
	{
		// The model adapter comes from a direct-presentation data session on the current design.
		IModelAdapter adapter = DataRequestSession.newSession( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				design ) ).getModelAdaptor( );
		// Only the first query of the returned array is checked.
		return new FlashReportItemQueryHelper( item ).createBaseQuery( parent, adapter )[0];
	}

	private static SortKey sortKey( String key, String direction )
	{
		SortKey sort = StructureFactory.createSortKey( );
		sort.setKey( key );
		sort.setDirection( direction );
		return sort;
	}

	private static FilterCondition filter( String expr, String operator, Object value1 )
	{
		FilterCondition filter = StructureFactory.createFilterCond( );
		filter.setExpr( expr );
		filter.setOperator( operator );
		// A List sets value1 as a list of expressions, as for the in operator; anything else is
		// cast to a single String.
		if ( value1 instanceof List )
			filter.setValue1( (List) value1 );
		else
			filter.setValue1( (String) value1 );
		return filter;
	}

	private static String text( Object expression )
	{
		return ( (IScriptExpression) expression ).getText( );
	}

	@Test
	public void dataSetQueryTakesBindingsFiltersAndSorts( ) throws Exception
	{
		ExtendedItemHandle item = newItem( "data.rptdesign" );
		item.setDataSet( design.findDataSet( "Sales" ) );
		// The second parameter binding has a null expression; only the bound one reaches the
		// query, as the size check of 1 shows.
		for ( String expression : new String[]{"10", null} )
		{
			ParamBinding binding = StructureFactory.createParamBinding( );
			binding.setParamName( expression == null ? "unbound" : "limit" );
			binding.setExpression( expression );
			item.getPropertyHandle( ReportItemHandle.PARAM_BINDINGS_PROP ).addItem( binding );
		}
		ComputedColumn total = StructureFactory.newComputedColumn( item, "total" );
		total.setExpression( "dataSetRow[\"amount\"]" );
		// A percentile aggregation on the byRegion group with a filter; the argument with a null
		// value is left out, leaving one argument.
		total.setAggregateFunction( "percentile" );
		total.setAggregateOn( "byRegion" );
		total.setFilterExpression( "row[\"amount\"] > 1" );
		for ( String value : new String[]{"0.5", null} )
		{
			AggregationArgument argument = StructureFactory.createAggregationArgument( );
			argument.setName( value == null ? "unset" : "percentage" );
			argument.setValue( value );
			total.addArgument( argument );
		}
		item.addColumnBinding( total, false );
		item.getPropertyHandle( "filter" ).addItem( filter( "row[\"amount\"]", "gt", "5" ) );
		item.getPropertyHandle( "filter" ).addItem( filter( "row[\"region\"]", "in", List.of( "\"North\"", "\"East\"" ) ) );
		item.getPropertyHandle( "sort" ).addItem( sortKey( "row[\"region\"]", "desc" ) );

		QueryDefinition query = (QueryDefinition) query( item, null );
		assertEquals( "Sales", query.getDataSetName( ) );
		assertEquals( 1, query.getInputParamBindings( ).size( ) );

		IBinding binding = (IBinding) query.getBindings( ).get( "total" );
		// The aggregate function name comes back upper-cased, so percentile becomes PERCENTILE.
		assertEquals( "PERCENTILE", binding.getAggrFunction( ) );
		assertEquals( List.of( "byRegion" ), binding.getAggregatOns( ) );
		assertEquals( "row[\"amount\"] > 1", text( binding.getFilter( ) ) );
		assertEquals( 1, binding.getArguments( ).size( ) );
		assertEquals( "0.5", text( binding.getArguments( ).get( 0 ) ) );

		List<IFilterDefinition> filters = query.getFilters( );
		IConditionalExpression gt = (IConditionalExpression) filters.get( 0 ).getExpression( );
		assertEquals( IConditionalExpression.OP_GT, gt.getOperator( ) );
		assertEquals( "5", text( gt.getOperand1( ) ) );
		IConditionalExpression in = (IConditionalExpression) filters.get( 1 ).getExpression( );
		assertEquals( IConditionalExpression.OP_IN, in.getOperator( ) );
		// An in filter with two list values becomes an expression collection of two operands.
		assertEquals( 2, ( (IExpressionCollection) in.getOperand1( ) ).getExpressions( ).size( ) );

		ISortDefinition sort = (ISortDefinition) query.getSorts( ).get( 0 );
		assertEquals( ISortDefinition.SORT_DESC, sort.getSortDirection( ) );
		assertEquals( "row[\"region\"]", sort.getExpression( ).getText( ) );
	}

	@Test
	public void groupsTakeIntervalsDirectionsSortsAndFilters( ) throws Exception
	{
		ExtendedItemHandle item = newItem( "data.rptdesign" );
		item.setDataSet( design.findDataSet( "Sales" ) );
		FlashReportItemAdapter flash = (FlashReportItemAdapter) item.getReportItem( );
		// Each group's interval is named like the group, giving month, week and prefix intervals
		// with desc, asc and asc order.
		String[][] groups = {{"month", "desc"}, {"week", "asc"}, {"prefix", "asc"}};
		for ( String[] spec : groups )
		{
			DataGroupHandle group = design.getElementFactory( ).newDataGroup( );
			group.setGroupName( spec[0] );
			group.setKeyExpr( "row[\"region\"]" );
			group.setInterval( spec[0] );
			// Range 2 and base N are set on every group and checked on every definition.
			group.setIntervalRange( 2 );
			group.setIntervalBase( "N" );
			group.setSortDirection( spec[1] );
			flash.addGroup( group );
		}
		DataGroupHandle first = flash.getGroups( ).get( 0 );
		// Only the first group gets a sort and a filter, so the second group's definition has no
		// filters.
		first.getPropertyHandle( "sort" ).addItem( sortKey( "row[\"amount\"]", "asc" ) );
		first.getPropertyHandle( "filter" ).addItem( filter( "row[\"amount\"]", "gt", "5" ) );

		List<IGroupDefinition> defns = ( (QueryDefinition) query( item, null ) ).getGroups( );
		assertEquals( 3, defns.size( ) );
		int[] intervals = {IGroupDefinition.MONTH_INTERVAL, IGroupDefinition.WEEK_INTERVAL, IGroupDefinition.STRING_PREFIX_INTERVAL};
		for ( int i = 0; i < 3; i++ )
		{
			assertEquals( groups[i][0], defns.get( i ).getName( ) );
			assertEquals( intervals[i], defns.get( i ).getInterval( ) );
			assertEquals( 2, defns.get( i ).getIntervalRange( ) );
			assertEquals( "N", defns.get( i ).getIntervalStart( ) );
		}
		assertEquals( IGroupDefinition.SORT_DESC, defns.get( 0 ).getSortDirection( ) );
		assertEquals( IGroupDefinition.SORT_ASC, defns.get( 1 ).getSortDirection( ) );
		assertEquals( 1, defns.get( 0 ).getSorts( ).size( ) );
		assertEquals( 1, defns.get( 0 ).getFilters( ).size( ) );
		assertEquals( 0, defns.get( 1 ).getFilters( ).size( ) );
	}

	@Test
	public void undefinedDataSetIsAnError( ) throws Exception
	{
		ExtendedItemHandle item = newItem( "data.rptdesign" );
		// The data set name is set as a raw property because no data set of that name exists, and
		// building the query throws BirtException.
		item.setProperty( ReportItemHandle.DATA_SET_PROP, "Missing" );
		assertThrows( BirtException.class, ( ) -> query( item, null ) );
	}

	@Test
	public void itemWithoutDataSetRunsOnItsParent( ) throws Exception
	{
		ExtendedItemHandle item = newItem( "data.rptdesign" );
		ComputedColumn region = StructureFactory.newComputedColumn( item, "region" );
		// The binding refers to the outer row, as an item without its own data set reads its
		// parent's rows.
		region.setExpression( "row._outer[\"region\"]" );
		item.addColumnBinding( region, false );

		QueryDefinition parent = new QueryDefinition( );
		// With a parent, the helper attaches a subquery named FLASH_SUBQUERY to it and returns
		// that subquery.
		SubqueryDefinition sub = (SubqueryDefinition) query( item, parent );
		assertEquals( FlashReportItemQueryHelper.FLASH_SUBQUERY, sub.getName( ) );
		assertSame( sub, parent.getSubqueries( ).iterator( ).next( ) );
		assertTrue( sub.getBindings( ).containsKey( "region" ) );

		// Without a parent, a plain query with no data set name still carries the item's bindings.
		QueryDefinition alone = (QueryDefinition) query( item, null );
		assertNull( alone.getDataSetName( ) );
		assertTrue( alone.getBindings( ).containsKey( "region" ) );
	}

	@Test
	public void cubeItemGetsTheCubeQuery( ) throws Exception
	{
		design = BirtTestSupport.openExample( "cube.rptdesign" );
		// cubeMovie carries a stored cube query structure; a ne filter is added to the first level
		// of the row edge's first dimension.
		ExtendedItemHandle item = (ExtendedItemHandle) design.findElement( "cubeMovie" );
		CubeQueryStructure structure = ( (FlashReportItemAdapter) item.getReportItem( ) ).getCubeQuery( );
		FilterConditionElementHandle levelFilter = design.getElementFactory( ).newFilterConditionElement( );
		levelFilter.setExpr( "dimension[\"Region\"][\"region\"]" );
		levelFilter.setOperator( "ne" );
		levelFilter.setValue1( "\"East\"" );
		structure.getRowEdge( ).getDimension( 0 ).getLevel( 0 ).addFilter( levelFilter );

		ICubeQueryDefinition query = (ICubeQueryDefinition) query( item, null );
		assertEquals( "SalesCube", query.getName( ) );
		IDimensionDefinition dimension = query.getEdge( ICubeQueryDefinition.ROW_EDGE ).getDimensions( ).get( 0 );
		assertEquals( "Region", dimension.getName( ) );
		// The hierarchy is the cube dimension's default one.
		assertEquals( "RegionHierarchy", dimension.getHierarchy( ).get( 0 ).getName( ) );
		assertEquals( "region", dimension.getHierarchy( ).get( 0 ).getLevels( ).get( 0 ).getName( ) );
		// The stored structure has no column edge, so none is created.
		assertNull( query.getEdge( ICubeQueryDefinition.COLUMN_EDGE ) );
		assertEquals( 1, query.getMeasures( ).size( ) );
		assertEquals( 2, query.getBindings( ).size( ) );
		// The added level filter accounts for one of the two filters; the other comes from the
		// design's stored cube query.
		assertEquals( 2, query.getFilters( ).size( ) );
		// the level's filters come with its edge, before the structure's
		CubeFilterDefinition levelFilterDefn = (CubeFilterDefinition) query.getFilters( ).get( 0 );
		assertEquals( "region", levelFilterDefn.getTargetLevel( ).getName( ) );

		( (FlashReportItemAdapter) item.getReportItem( ) ).setCubeQuery( null );
		query = (ICubeQueryDefinition) query( item, null );
		assertNull( query.getEdge( ICubeQueryDefinition.ROW_EDGE ) );
		assertEquals( 0, query.getMeasures( ).size( ) );
		assertEquals( 2, query.getBindings( ).size( ) );
	}
}
