/*
 * Turns the cube query structure stored on a Flash item into a data engine cube query for the cube
 * the item is bound to. createCubeQuery reads the structure from the item's
 * FlashReportItemAdapter, then adds, each behind its own flag, the row and column edges through
 * addEdge, the measures, the structure's filters and the item's column bindings. addEdge builds
 * each edge's dimension, hierarchy and level definitions and adds each level's filters to the
 * query through createFilter, aimed at that level. Because edges are added first, level filters
 * come before the structure's own filters in the query's filter list.
 */
package com.obvivio.birt.report.item.flash.core.adapter.impl;

import com.obvivio.birt.report.item.flash.core.adapter.FlashReportItemAdapter;
import com.obvivio.birt.report.item.flash.core.adapter.cube.CubeQueryStructure;
import com.obvivio.birt.report.item.flash.core.adapter.cube.DimensionStructure;
import com.obvivio.birt.report.item.flash.core.adapter.cube.EdgeStructure;
import com.obvivio.birt.report.item.flash.core.adapter.cube.LevelStructure;

import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.extension.IReportItem;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;

/**
 * Builds the cube query of an item bound to a cube from the item's cubeQuery structure.
 */
public final class FlashCubeQueryHelper
{

	private FlashCubeQueryHelper( )
	{
	}

	/**
	 * The flags switch, in order, the row edge, the column edge, the measures, the item's column
	 * bindings and the filters. A cube query has no parent link, so parent is not used.
	 */
	public static ICubeQueryDefinition createCubeQuery( ReportItemHandle item,
			IDataQueryDefinition parent, IModelAdapter modelAdapter,
			boolean rowEdge, boolean columnEdge, boolean measures,
			boolean bindings, boolean filters ) throws BirtException
	{
		// The item must be bound to a cube, and the query takes the cube's qualified name.
		ICubeQueryDefinition query = new CubeQueryDefinition( item.getCube( )
				.getQualifiedName( ) );
		// Only an extended item whose report item is a FlashReportItemAdapter yields a structure;
		// for any other item, structure stays null and only column bindings can be added.
		IReportItem reportItem = item instanceof ExtendedItemHandle
				? ( (ExtendedItemHandle) item ).getReportItem( )
				: null;
		CubeQueryStructure structure = reportItem instanceof FlashReportItemAdapter
				? ( (FlashReportItemAdapter) reportItem ).getCubeQuery( )
				: null;
		if ( structure != null )
		{
			// Edges go in before the filter step, so the level filters that addEdge adds come
			// ahead of the structure's filters.
			if ( rowEdge )
			{
				addEdge( query, ICubeQueryDefinition.ROW_EDGE, structure.getRowEdge( ), modelAdapter );
			}
			if ( columnEdge )
			{
				addEdge( query, ICubeQueryDefinition.COLUMN_EDGE, structure.getColumnEdge( ), modelAdapter );
			}
			if ( measures )
			{
				// Measures are created by name only, in structure order.
				for ( int i = 0; i < structure.getMeasureCount( ); i++ )
				{
					query.createMeasure( structure.getMeasure( i ).getName( ) );
				}
			}
			if ( filters )
			{
				for ( FilterConditionElementHandle filter : structure.getFilters( ) )
				{
					// A null target level leaves the filter on the whole query rather than on one
					// level.
					query.addFilter( createFilter( filter, null, modelAdapter ) );
				}
			}
		}
		// Bindings come from the item handle and not from the structure, so they are added even
		// when structure is null.
		if ( bindings )
		{
			Iterator iter = item.columnBindingsIterator( );
			while ( iter.hasNext( ) )
			{
				query.addBinding( FlashReportItemQueryHelper.createColumnBinding( (ComputedColumnHandle) iter.next( ),
						modelAdapter ) );
			}
		}
		return query;
	}

	/**
	 * One dimension per dimension structure, through its cube dimension's default hierarchy, with
	 * one level per level structure and that level's filters.
	 */
	private static void addEdge( ICubeQueryDefinition query, int type,
			EdgeStructure edge, IModelAdapter modelAdapter ) throws BirtException
	{
		// A missing edge structure creates no edge, so the query's getEdge for that type stays
		// null.
		if ( edge == null )
		{
			return;
		}
		// The edge is created before its dimensions are read, so an edge structure with no
		// dimensions still gives an empty edge.
		IEdgeDefinition edgeDefn = query.createEdge( type );
		for ( int i = 0; i < edge.getDimensionCount( ); i++ )
		{
			DimensionStructure dim = edge.getDimension( i );
			// Null dimension and level slots are skipped, not passed to the definition.
			if ( dim == null )
			{
				continue;
			}
			DimensionHandle dimHandle = dim.getCubeDimension( );
			// The hierarchy is the cube dimension's default one; for a Region dimension whose
			// default is RegionHierarchy, the definition becomes Region / RegionHierarchy.
			IHierarchyDefinition hierarchy = edgeDefn.createDimension( dimHandle.getName( ) )
					.createHierarchy( dimHandle.getDefaultHierarchy( ).getName( ) );
			for ( int j = 0; j < dim.getLevelCount( ); j++ )
			{
				LevelStructure level = dim.getLevel( j );
				if ( level == null )
				{
					continue;
				}
				LevelHandle levelHandle = level.getCubeLevel( );
				ILevelDefinition levelDefn = hierarchy.createLevel( levelHandle.getName( ) );
				// Level filters go on the query, not on the level definition; the target level
				// ties each to its level.
				for ( FilterConditionElementHandle filter : level.getFilters( ) )
				{
					query.addFilter( createFilter( filter, levelDefn, modelAdapter ) );
				}
			}
		}
	}

	private static CubeFilterDefinition createFilter(
			FilterConditionElementHandle filter, ILevelDefinition target,
			IModelAdapter modelAdapter )
	{
		// Only the first value1 expression is passed on as operand; a null or empty list gives a
		// null operand.
		List<Expression> values = filter.getValue1ExpressionList( ).getListValue( );
		// The expr and value2 properties are read as Expression values, and the model adapter
		// joins them with the operator into a conditional expression.
		CubeFilterDefinition filterDefn = new CubeFilterDefinition( modelAdapter.adaptConditionalExpression( (Expression) filter.getExpressionProperty( "expr" )
				.getValue( ),
				filter.getOperator( ),
				values == null || values.isEmpty( ) ? null : values.get( 0 ),
				(Expression) filter.getExpressionProperty( "value2" ).getValue( ) ) );
		// A null target leaves the filter query-wide.
		filterDefn.setTargetLevel( target );
		return filterDefn;
	}
}
