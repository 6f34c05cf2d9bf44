package com.obvivio.birt.report.item.flash.core.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;

/**
 * Data access util to safely access engine data set.
 * 
 * TODO : add type conversion support.
 */
public class DataAccessor {

	/**
	 * Errors are logged here and then rethrown unchecked.
	 */
	private static final Logger logger = Logger.getLogger( DataAccessor.class
			.getName( ) );

	private IQueryResultSet rset;
	private String[] names;
	private String[] types;
	private Map<String, String> nameExprMap;

	/**
	 * True when the engine has already advanced to the first row before this accessor was created.
	 */
	private boolean skipFirst = false;

	/**
	 * A null binding list gives an accessor with zero columns.
	 */
	public DataAccessor( IQueryResultSet rset,
			List<ComputedColumnHandle> bindings ) throws BirtException {
		this.rset = rset;
		// Only a non-empty set positioned on its first row is marked, so the first next() does not
		// skip that row. A set not moved yet answers isFirst too, so it is told apart by
		// isBeforeFirst.
		if ( !rset.isEmpty( ) && rset.isFirst( ) && !rset.isBeforeFirst( ) )
			skipFirst = true;
		if ( bindings == null )
			bindings = Collections.emptyList( );
		names = new String[bindings.size( )];
		types = new String[names.length];
		nameExprMap = new HashMap<String, String>( );
		for ( int i = 0; i < names.length; i++ ) {
			ComputedColumnHandle binding = bindings.get( i );
			names[i] = binding.getName( );
			types[i] = binding.getDataType( );
			// Each binding name is escaped into a JS constant and wrapped as a row expression.
			// With duplicate names, the last binding's expression is kept.
			nameExprMap
					.put( names[i], ExpressionUtil.createRowExpression( JavascriptEvalUtil
							.transformToJsConstants( names[i] ) ) );
		}
	}

	/**
	 * @return column count
	 */
	public int getColumnCount( ) {
		return names.length;
	}

	/**
	 * @param index
	 *            column index (0-based)
	 * @return data type name
	 */
	public String getColumnDataType( int index ) {
		// Out-of-range indexes return null instead of throwing.
		if ( index >= 0 && index < types.length )
			return types[index];
		return null;
	}

	/**
	 * @param index
	 *            column index (0-based)
	 * @return column name
	 */
	public String getColumnName( int index ) {
		if ( index >= 0 && index < names.length )
			return names[index];
		return null;
	}

	/**
	 * @return empty or not
	 */
	public boolean isEmpty( ) {
		try {
			return rset.isEmpty( );
		} catch ( BirtException e ) {
			logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
			throw new RuntimeException( e );
		}
	}

	/**
	 * Returns the value of the binding column at current row.
	 * 
	 * @param name
	 *            the name of the binding column
	 * @return the value of the binding column at current row.
	 */
	public Object getValue( String name ) {
		// An unknown binding name returns null without touching the result set.
		String expr = nameExprMap.get( name );
		if ( expr != null ) {
			try {
				return rset.evaluate( expr );
			} catch ( BirtException e ) {
				logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
				throw new RuntimeException( e );
			}
		}
		return null;
	}

	/**
	 * Access next row. This method is a bit different with the engine one,
	 * which start with next() already.
	 * 
	 * @return whether a row is available
	 */
	public boolean next( ) {
		// Reports the already-current first row once, then falls through to the engine's next() on
		// later calls.
		if ( skipFirst ) {
			skipFirst = false;
			return true;
		}
		try {
			return rset.next( );
		} catch ( Exception e ) {
			logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
			throw new RuntimeException( e );
		}
	}
}
