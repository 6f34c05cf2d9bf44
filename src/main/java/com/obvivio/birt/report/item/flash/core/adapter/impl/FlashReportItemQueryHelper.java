/*
 * Converts a report item's design-model description into BIRT data engine query definitions.
 * createBaseQuery sends cube-bound items to FlashCubeQueryHelper. Otherwise createQueryDefinition
 * builds either a query over the item's data set, with parameter bindings, or a query or subquery
 * with no data set. In both cases it adds column bindings, filters and sorts. Each model group
 * then becomes a GroupDefinition appended to that query. The only instance state is the handle
 * given to the constructor, and the static helpers turn model handles into engine definitions
 * through the IModelAdapter.
 */
package com.obvivio.birt.report.item.flash.core.adapter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IInputParameterBinding;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.BaseQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.InputParameterBinding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.engine.adapter.ModelDteApiAdapter;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.model.api.AggregationArgumentHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataGroupHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.ModuleUtil;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.SortKeyHandle;

public final class FlashReportItemQueryHelper
{

	public static final String PLUGIN_ID = "com.obvivio.birt.report.item.flash.core";
	/**
	 * Every subquery built under a parent query gets this same name, so each call with a parent
	 * adds another entry with an identical name to that parent's subquery list.
	 */
	public static final String FLASH_SUBQUERY = "flash_subquery";

	/**
	 * Read by each instance method and never reassigned after construction.
	 */
	private ReportItemHandle fReportItemHandle;

	public FlashReportItemQueryHelper( ReportItemHandle handle )
	{
		fReportItemHandle = handle;
	}

	/**
	 * Returns a one-element array, or null when the chosen builder returns null. Groups are added
	 * only on the non-cube path, because the cube path returns before they are read.
	 */
	public IDataQueryDefinition[] createBaseQuery( IDataQueryDefinition parent,
			IModelAdapter modelAdapter ) throws BirtException
	{
		if ( fReportItemHandle.getCube( ) != null )
		{
			IDataQueryDefinition query = FlashCubeQueryHelper.createCubeQuery( fReportItemHandle,
					parent,
					modelAdapter,
					true,
					true,
					true,
					true,
					true );
			return query == null
					? null
					: new IDataQueryDefinition[]{
						query
					};
		}

		BaseQueryDefinition query = createQueryDefinition( parent, modelAdapter );
		if ( query == null )
			return null;
		
		// getGroups gives an empty list rather than null when the item has no "groups" property.
		// Groups are appended in list order.
		List<DataGroupHandle> groups = getGroups( );
		if ( groups != null && groups.size( ) > 0 )
		{
			Iterator<DataGroupHandle> iter = groups.iterator( );
			while ( iter.hasNext( ) )
			{
				handleGroup( iter.next( ), query, modelAdapter );
			}
		}

		return new IDataQueryDefinition[]{
			query
		};
	}
	
	private List<DataGroupHandle> getGroups( )
	{
		PropertyHandle handle = fReportItemHandle.getPropertyHandle( "groups" );
		if ( handle != null )
			return handle.getContents( );
		return Collections.emptyList( );
	}

	/**
	 * Builds one group and adds it to the query's group list as a side effect; the returned
	 * definition is not used by createBaseQuery. Interval and sort direction are set only when the
	 * model value is non-null, otherwise the GroupDefinition keeps its own defaults. Interval
	 * range and base are always copied.
	 */
	private static IGroupDefinition handleGroup( DataGroupHandle handle,
			IBaseQueryDefinition query, IModelAdapter modelAdapter )
	{
		GroupDefinition groupDefn = new GroupDefinition( handle.getGroupName( ) );
		groupDefn.setKeyExpression( modelAdapter.adaptExpression( (Expression) handle.getExpressionProperty( "keyExpr" )
				.getValue( ) ) );

		String interval = handle.getInterval( );
		if ( interval != null )
		{
			groupDefn.setInterval( parseInterval( interval ) );
		}
		groupDefn.setIntervalRange( handle.getIntervalRange( ) );
		groupDefn.setIntervalStart( handle.getIntervalBase( ) );

		String direction = handle.getSortDirection( );
		if ( direction != null )
		{
			groupDefn.setSortDirection( parseSortDirection( direction ) );
		}
		groupDefn.getSorts( ).addAll( createSorts( handle, modelAdapter ) );
		groupDefn.getFilters( ).addAll( createFilters( handle, modelAdapter ) );

		query.getGroups( ).add( groupDefn );
		return groupDefn;
	}

	/**
	 * Maps a model group interval name to the data engine interval code.
	 */
	private static int parseInterval( String interval )
	{
		// Matching is exact and case-sensitive. Any name not listed maps to NO_INTERVAL.
		if ( "year".equals( interval ) )
		{
			return IGroupDefinition.YEAR_INTERVAL;
		}
		else if ( "month".equals( interval ) )
		{
			return IGroupDefinition.MONTH_INTERVAL;
		}
		else if ( "week".equals( interval ) )
		{
			return IGroupDefinition.WEEK_INTERVAL;
		}
		else if ( "quarter".equals( interval ) )
		{
			return IGroupDefinition.QUARTER_INTERVAL;
		}
		else if ( "day".equals( interval ) )
		{
			return IGroupDefinition.DAY_INTERVAL;
		}
		else if ( "hour".equals( interval ) )
		{
			return IGroupDefinition.HOUR_INTERVAL;
		}
		else if ( "minute".equals( interval ) )
		{
			return IGroupDefinition.MINUTE_INTERVAL;
		}
		else if ( "prefix".equals( interval ) )
		{
			return IGroupDefinition.STRING_PREFIX_INTERVAL;
		}
		else if ( "second".equals( interval ) )
		{
			return IGroupDefinition.SECOND_INTERVAL;
		}
		else if ( "interval".equals( interval ) )
		{
			// "interval" selects numeric bucketing, and a differently spelled name such as "Year"
			// falls through to NO_INTERVAL.
			return IGroupDefinition.NUMERIC_INTERVAL;
		}
		else
		{
			return IGroupDefinition.NO_INTERVAL;
		}

	}

	private static int parseSortDirection( String direction )
	{
		// Only "asc" and "desc" are recognised. Any other value trips the assertion when
		// assertions are enabled, and otherwise falls back to SORT_ASC, as "asc" does.
		if ( "asc".equals( direction ) )
		{
			return IGroupDefinition.SORT_ASC;

		}
		else if ( "desc".equals( direction ) )
		{
			return IGroupDefinition.SORT_DESC;
		}
		assert ( false );
		return IGroupDefinition.SORT_ASC;
	}

	/**
	 * Group-level sorts share the per-key conversion used for item-level sorts.
	 */
	private static List<ISortDefinition> createSorts( DataGroupHandle group,
			IModelAdapter modelAdapter )
	{
		return createSorts( group.sortsIterator( ), modelAdapter );
	}

	/**
	 * A parent that is not a BaseQueryDefinition is treated as no parent at all. An unresolvable
	 * data set name is an error, while an item with no data set name becomes a query or subquery
	 * with no data set of its own.
	 */
	private BaseQueryDefinition createQueryDefinition(
			IDataQueryDefinition parent, IModelAdapter modelAdapter )
			throws BirtException
	{
		BaseQueryDefinition query = null;
		BaseQueryDefinition parentQuery = null;
		if ( parent instanceof BaseQueryDefinition )
		{
			parentQuery = (BaseQueryDefinition) parent;
		}

		DataSetHandle dsHandle = fReportItemHandle.getDataSet( );
		if ( dsHandle == null )
		{
			// A non-empty name whose handle could not be resolved means the item points at a data
			// set that does not exist, so building stops with an engine error wrapped in a
			// BirtException.
			String dsName = (String) fReportItemHandle.getProperty( ReportItemHandle.DATA_SET_PROP );
			if ( dsName != null && dsName.length( ) > 0 )
			{
				EngineException e = new EngineException( "Error.UndefinedDatasetError",
						dsName );
				throw new BirtException( PLUGIN_ID,
						getResourceKey( e ),
						null,
						null,
						e );
			}

			query = createSubQuery( fReportItemHandle, parentQuery, modelAdapter );

		}
		else
		{
			// The data set path adds column bindings before sorts and filters, the same order as
			// createSubQuery.
			query = new QueryDefinition( parentQuery );
			((QueryDefinition) query).setDataSetName( dsHandle.getQualifiedName( ) );
			((QueryDefinition) query).getInputParamBindings( )
					.addAll( createParamBindings( fReportItemHandle.paramBindingsIterator( ),
							modelAdapter ) );

			Iterator iter = fReportItemHandle.columnBindingsIterator( );
			while ( iter.hasNext( ) )
			{
				ComputedColumnHandle binding = (ComputedColumnHandle) iter.next( );
				addColumnBinding( query, binding, modelAdapter );
			}
			addSortAndFilter( fReportItemHandle, query, modelAdapter );
		}
		return query;
	}

	private static List<IFilterDefinition> createFilters(
			DataGroupHandle group, IModelAdapter modelAdapter )
	{
		return createFilters( group.filtersIterator( ), modelAdapter );
	}

	/**
	 * A null iterator yields an empty list, and parameters with no expression are left out instead
	 * of being bound to null.
	 */
	private List<IInputParameterBinding> createParamBindings( Iterator iter,
			IModelAdapter modelAdapter )
	{
		ArrayList<IInputParameterBinding> list = new ArrayList<IInputParameterBinding>( );
		if ( iter != null )
		{
			while ( iter.hasNext( ) )
			{
				ParamBindingHandle modelParamBinding = (ParamBindingHandle) iter.next( );
				IInputParameterBinding binding = createParamBinding( modelParamBinding,
						modelAdapter );
				if ( binding != null )
				{
					list.add( binding );
				}

			}
		}
		return list;
	}

	private IInputParameterBinding createParamBinding(
			ParamBindingHandle handle, IModelAdapter modelAdapter )
	{
		Expression expression = getParamBindingExpression( handle );
		if ( expression == null )
			return null;

		ScriptExpression expr = modelAdapter.adaptExpression( expression );
		return new InputParameterBinding( handle.getParamName( ), expr );
	}

	/**
	 * Only the first expression in the parameter's list is used, and any further entries are
	 * ignored.
	 */
	private Expression getParamBindingExpression( ParamBindingHandle param )
	{
		List<Expression> expressions = param.getExpressionListHandle( )
				.getListValue( );
		if ( expressions == null || expressions.isEmpty( ) )
			return null;
		return expressions.get( 0 );
	}
	
	private void addColumnBinding( IBaseQueryDefinition transfer,
			ComputedColumnHandle columnBinding, IModelAdapter modelAdapter )
			throws BirtException
	{
		transfer.addBinding( createColumnBinding( columnBinding, modelAdapter ) );
	}

	/**
	 * Copies the name, display name and data type, then the expression taken from the "expression"
	 * property. Aggregate-on and the aggregate function are copied only when set. The filter is
	 * set only when the filter string is non-null, but it is adapted from the "filterExpr"
	 * property's Expression. Each argument whose string value is non-null is added under its name,
	 * using its "value" Expression. A DataException from the setters is rethrown as a
	 * BirtException carrying the plugin id and the exception's localized message.
	 */
	static IBinding createColumnBinding( ComputedColumnHandle columnBinding,
			IModelAdapter modelAdapter ) throws BirtException
	{
		IBinding binding = new Binding( columnBinding.getName( ) );
		try
		{
			binding.setDisplayName( columnBinding.getDisplayName( ) );
			binding.setDataType( DataAdapterUtil.adaptModelDataType( columnBinding.getDataType( ) ) );
			binding.setExpression( modelAdapter.adaptExpression( (Expression) columnBinding.getExpressionProperty( "expression" )
					.getValue( ) ) );

			if ( columnBinding.getAggregateOn( ) != null )
				binding.addAggregateOn( columnBinding.getAggregateOn( ) );
			if ( columnBinding.getAggregateFunction( ) != null )
			{
				binding.setAggrFunction( DataAdapterUtil.adaptModelAggregationType( columnBinding.getAggregateFunction( ) ) );
			}
			String filter = columnBinding.getFilterExpression( );
			if ( filter != null )
				binding.setFilter( modelAdapter.adaptExpression( (Expression) columnBinding.getExpressionProperty( "filterExpr" )
						.getValue( ) ) );

			Iterator arguments = columnBinding.argumentsIterator( );
			if ( arguments != null )
			{
				while ( arguments.hasNext( ) )
				{
					AggregationArgumentHandle argumentHandle = (AggregationArgumentHandle) arguments.next( );
					String argument = argumentHandle.getValue( );
					if ( argument != null )
						binding.addArgument( argumentHandle.getName( ),
								modelAdapter.adaptExpression( (Expression) argumentHandle.getExpressionProperty( "value" )
										.getValue( ) ) );
				}
			}

			return binding;
		}
		catch ( DataException ex )
		{
			throw new BirtException( PLUGIN_ID,
					getResourceKey( ex ),
					null,
					null,
					ex );
		}
	}
	
	/**
	 * Extended items take their filters plus the contents of their "sort" property, and listings
	 * take their own filters and sorts. Any other handle type gets neither.
	 */
	private void addSortAndFilter( ReportItemHandle handle, BaseQueryDefinition query, IModelAdapter modelAdapter )
	{
		if ( handle instanceof ExtendedItemHandle )
		{
			query.getFilters( )
					.addAll( createFilters( ( (ExtendedItemHandle) handle ).filtersIterator( ),
							modelAdapter ) );

			PropertyHandle propertyHandle = handle.getPropertyHandle( "sort" );
			Iterator iterator = propertyHandle.iterator( );
			query.getSorts( ).addAll( createSorts( iterator, modelAdapter ) );
		}
		else if ( handle instanceof ListingHandle )
		{
			query.getFilters( )
					.addAll( createFilters( ( (ListingHandle) handle ).filtersIterator( ),
							modelAdapter ) );
			query.getSorts( )
					.addAll( createSorts( ( (ListingHandle) handle ).sortsIterator( ),
							modelAdapter ) );
		}
	}

	/**
	 * A null iterator yields an empty list, and conditions with no expression are dropped rather
	 * than added as empty filters.
	 */
	private static List<IFilterDefinition> createFilters( Iterator iter,
			IModelAdapter modelAdapter )
	{
		ArrayList<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( );
		if ( iter != null )
		{
			while ( iter.hasNext( ) )
			{
				FilterConditionHandle filterHandle = (FilterConditionHandle) iter.next( );
				IFilterDefinition filter = createFilter( filterHandle,
						modelAdapter );
				if ( filter != null )
				{
					filters.add( filter );
				}
			}
		}
		return filters;
	}
	
	/**
	 * Only the exact string "asc" gives ascending, and any other direction, such as "ASC", gives
	 * descending. This differs from parseSortDirection, which falls back to ascending.
	 */
	private static ISortDefinition createSort( SortKeyHandle handle, IModelAdapter modelAdapter )
	{
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( modelAdapter.adaptExpression( (Expression) handle.getExpressionProperty( "key" )
				.getValue( ) ) );
		sort.setSortDirection( handle.getDirection( )
				.equals( "asc" )
				? ISortDefinition.SORT_ASC
				: ISortDefinition.SORT_DESC );
		return sort;
	}

	private static List<ISortDefinition> createSorts( Iterator iter,
			IModelAdapter modelAdapter )
	{
		ArrayList<ISortDefinition> sorts = new ArrayList<ISortDefinition>( );
		if ( iter != null )
		{
			while ( iter.hasNext( ) )
			{
				SortKeyHandle handle = (SortKeyHandle) iter.next( );
				sorts.add( createSort( handle, modelAdapter ) );
			}
		}
		return sorts;
	}
	
	/**
	 * Builds a filter in one of three forms. A missing or empty expression returns null, so the
	 * caller drops the condition. With no operator, the raw expression string becomes the whole
	 * filter without passing through the model adapter. Otherwise the operator is mapped to its
	 * data engine code and the operand comes from the "expr" property.
	 */
	private static IFilterDefinition createFilter(
			FilterConditionHandle handle, IModelAdapter modelAdapter )
	{
		String filterExpr = handle.getExpr( );
		if ( filterExpr == null || filterExpr.length( ) == 0 )
		{
			return null;
		}

		String filterOpr = handle.getOperator( );
		if ( filterOpr == null || filterOpr.length( ) == 0 )
		{
			return new FilterDefinition( new ScriptExpression( filterExpr ) );
		}

		int dteOpr = ModelDteApiAdapter.toDteFilterOperator( filterOpr );
		// List-valued conditions keep every value1 expression, so a list of three values gives a
		// three-element operand list. Other operators use only the first value1 entry plus value2.
		if ( ModuleUtil.isListFilterValue( handle ) )
		{
			List<ScriptExpression> valueList = new ArrayList<ScriptExpression>( handle.getValue1ExpressionList( )
					.getListValue( )
					.size( ) );
			for ( Expression value : ( handle.getValue1ExpressionList( ) ).getListValue( ) )
			{
				valueList.add( modelAdapter.adaptExpression( value ) );
			}
			return new FilterDefinition( new ConditionalExpression( modelAdapter.adaptExpression( (Expression) handle.getExpressionProperty( "expr" )
					.getValue( ) ),
					dteOpr,
					valueList ) );
		}

		// value1 stays null when the list is empty and is passed to adaptExpression as null.
		Expression value1 = null;
		List<Expression> val1list = handle.getValue1ExpressionList( )
				.getListValue( );
		if ( val1list != null && val1list.size( ) > 0 )
		{
			value1 = val1list.get( 0 );
		}
		return new FilterDefinition( new ConditionalExpression( modelAdapter.adaptExpression( (Expression) handle.getExpressionProperty( "expr" )
				.getValue( ) ),
				dteOpr,
				modelAdapter.adaptExpression( value1 ),
				modelAdapter.adaptExpression( (Expression) handle.getExpressionProperty( "value2" )
						.getValue( ) ) )
		);

	}

	/**
	 * With no parent, builds a standalone QueryDefinition with no data set name. With a parent,
	 * creates a subquery named FLASH_SUBQUERY and registers it in the parent's subquery list
	 * before filling it. Column bindings, filters and sorts are then added exactly as on the data
	 * set path.
	 */
	private BaseQueryDefinition createSubQuery( ReportItemHandle handle,
			BaseQueryDefinition parentQuery, IModelAdapter modelAdapter )
			throws BirtException
	{
		BaseQueryDefinition result;
		if ( parentQuery == null )
		{
			result = new QueryDefinition( null );
		}
		else
		{
			result = new SubqueryDefinition( FLASH_SUBQUERY, parentQuery );
			parentQuery.getSubqueries( ).add( result );
		}
		Iterator iter = handle.columnBindingsIterator( );
		while ( iter.hasNext( ) )
		{
			ComputedColumnHandle binding = (ComputedColumnHandle) iter.next( );
			addColumnBinding( result,
					binding,
					modelAdapter );
		}
		addSortAndFilter( handle, result, modelAdapter );
		return result;
	}
	
	/**
	 * The cause's localized message is used as the BirtException resource key.
	 */
	private static String getResourceKey( Throwable cause )
	{
		return cause.getLocalizedMessage( );
	}
	
	
}
