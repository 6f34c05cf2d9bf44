/*
 * Wraps one design element handle and reads or writes its Flash properties through the model API:
 * alternate text and its resource key, an ordered list of variable elements, an ordered list of
 * data groups, and a cube query structure. Each accessor looks up the property handle by name on
 * every call, so the adapter keeps no state besides the handle. When the element lacks a property,
 * getters return an empty list, zero or null and mutators do nothing. Getters cast contained
 * elements to the expected handle type; mutators may throw SemanticException.
 * FlashReportItemPresentationAdapter reads alt text and variables through this class.
 */
package com.obvivio.birt.report.item.flash.core.adapter;

import com.obvivio.birt.report.item.flash.core.IFlashConstants;
import com.obvivio.birt.report.item.flash.core.adapter.cube.CubeQueryStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.report.model.api.DataGroupHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.VariableElementHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.extension.ExtendedElementException;
import org.eclipse.birt.report.model.api.extension.IReportItem;
import org.eclipse.birt.report.model.api.extension.ReportItem;

/**
 * FlashReportItemAdapter
 */

public class FlashReportItemAdapter extends ReportItem implements
		IFlashConstants
{

	/**
	 * Property names looked up with getPropertyHandle, getStringProperty and setProperty; they
	 * must match the element's property names or the lookups find nothing.
	 */
	public static final String ALT_TEXT_PROP = "altText";
	public static final String ALT_TEXT_ID_PROP = "altTextID";
	public static final String VARIABLES_PROP = "variables";
	public static final String FILTER_PROP = "filter";
	public static final String SORT_PROP = "sort";
	public static final String GROUPS_PROP = "groups";
	public static final String CUBE_QUERY_PROP = "cubeQuery";

	/**
	 * The only state; every getter and mutator goes through this handle, set once in the
	 * constructor.
	 */
	protected DesignElementHandle model;

	public FlashReportItemAdapter( DesignElementHandle handle )
	{
		model = handle;
	}

	public DesignElementHandle getModelHandle( )
	{
		return model;
	}

	public CubeQueryStructure getCubeQuery( )
	{
		PropertyHandle propHandle = model.getPropertyHandle( CUBE_QUERY_PROP );
		if ( propHandle != null && propHandle.getContentCount( ) > 0 )
		{
			try
			{
				// The first content must be an extended item whose report item is a
				// CubeQueryStructure; if creating the report item fails, null is returned instead
				// of the exception.
				return (CubeQueryStructure) ( (ExtendedItemHandle) propHandle.getContent( 0 ) ).getReportItem( );
			}
			catch ( ExtendedElementException e )
			{
				return null;
			}
		}
		return null;
	}

	public void setCubeQuery( CubeQueryStructure cubeQuery )
			throws SemanticException
	{
		PropertyHandle propHandle = model.getPropertyHandle( CUBE_QUERY_PROP );
		if ( propHandle == null )
		{
			return;
		}
		// Only the first content is dropped before adding, so a call replaces the current cube
		// query instead of adding a second one; passing null just clears it.
		if ( propHandle.getContentCount( ) > 0 )
		{
			propHandle.getContent( 0 ).dropAndClear( );
		}
		if ( cubeQuery != null )
		{
			// The structure's own model handle is added, not the structure object.
			propHandle.add( cubeQuery.getModelHandle( ) );
		}
	}

	public String getAltText( )
	{
		return model.getStringProperty( ALT_TEXT_PROP );
	}

	public void setAltText( String value ) throws SemanticException
	{
		model.setProperty( ALT_TEXT_PROP, value );
	}

	/**
	 * Resource key for the alt text; getFlashAltText tries the externalized value for this key
	 * before falling back to getAltText.
	 */
	public String getAltTextKey( )
	{
		return model.getStringProperty( ALT_TEXT_ID_PROP );
	}

	public void setAltTextKey( String value ) throws SemanticException
	{
		model.setProperty( ALT_TEXT_ID_PROP, value );
	}

	/**
	 * Builds a new list on each call in content order, so editing it does not change the model;
	 * use addVariable and removeVariable. This order is the order of pairs in getFlashVarsParam's
	 * output.
	 */
	public List<VariableElementHandle> getVariables( )
			throws ExtendedElementException
	{
		PropertyHandle propHandle = model.getPropertyHandle( VARIABLES_PROP );
		if ( propHandle == null )
		{
			return Collections.emptyList( );
		}
		List<VariableElementHandle> variables = new ArrayList<VariableElementHandle>( );
		for ( int i = 0; i < propHandle.getContentCount( ); i++ )
		{
			variables.add( (VariableElementHandle) propHandle.getContent( i ) );
		}
		return variables;
	}

	public int getVariableCount( )
	{
		PropertyHandle propHandle = model.getPropertyHandle( VARIABLES_PROP );
		if ( propHandle == null )
		{
			return 0;
		}
		return propHandle.getContentCount( );
	}

	/**
	 * A null variable or a missing property is silently ignored rather than reported.
	 */
	public void addVariable( VariableElementHandle variable )
			throws SemanticException
	{
		PropertyHandle propHandle = model.getPropertyHandle( VARIABLES_PROP );
		if ( propHandle == null || variable == null )
		{
			return;
		}
		propHandle.add( variable );
	}

	/**
	 * newPos is passed unchanged to PropertyHandle.add, so its range rules apply.
	 */
	public void addVariable( VariableElementHandle variable, int newPos )
			throws SemanticException
	{
		PropertyHandle propHandle = model.getPropertyHandle( VARIABLES_PROP );
		if ( propHandle == null || variable == null )
		{
			return;
		}
		propHandle.add( variable, newPos );
	}

	public void removeVariable( VariableElementHandle variable )
			throws SemanticException
	{
		PropertyHandle propHandle = model.getPropertyHandle( VARIABLES_PROP );
		if ( propHandle == null || variable == null )
		{
			return;
		}
		propHandle.drop( variable );
	}

	/**
	 * Removes by index, so no null check is needed; the index goes unchanged to
	 * PropertyHandle.drop.
	 */
	public void removeVariable( int pos ) throws SemanticException
	{
		PropertyHandle propHandle = model.getPropertyHandle( VARIABLES_PROP );
		if ( propHandle == null )
		{
			return;
		}
		propHandle.drop( pos );
	}

	/**
	 * Same pattern as getVariables: a fresh list in content order, each content cast to
	 * DataGroupHandle.
	 */
	public List<DataGroupHandle> getGroups( ) throws ExtendedElementException
	{
		PropertyHandle propHandle = model.getPropertyHandle( GROUPS_PROP );
		if ( propHandle == null )
		{
			return Collections.emptyList( );
		}
		List<DataGroupHandle> groups = new ArrayList<DataGroupHandle>( );
		for ( int i = 0; i < propHandle.getContentCount( ); i++ )
		{
			groups.add( (DataGroupHandle) propHandle.getContent( i ) );
		}
		return groups;
	}

	public int getGroupCount( )
	{
		PropertyHandle propHandle = model.getPropertyHandle( GROUPS_PROP );
		if ( propHandle == null )
		{
			return 0;
		}
		return propHandle.getContentCount( );
	}

	public void addGroup( DataGroupHandle group ) throws SemanticException
	{
		PropertyHandle propHandle = model.getPropertyHandle( GROUPS_PROP );
		if ( propHandle == null || group == null )
		{
			return;
		}
		propHandle.add( group );
	}

	/**
	 * Like addVariable with a position: a null group or missing property is ignored, otherwise
	 * newPos goes straight to PropertyHandle.add.
	 */
	public void addGroup( DataGroupHandle group, int newPos )
			throws SemanticException
	{
		PropertyHandle propHandle = model.getPropertyHandle( GROUPS_PROP );
		if ( propHandle == null || group == null )
		{
			return;
		}
		propHandle.add( group, newPos );
	}

	public void removeGroup( DataGroupHandle group ) throws SemanticException
	{
		PropertyHandle propHandle = model.getPropertyHandle( GROUPS_PROP );
		if ( propHandle == null || group == null )
		{
			return;
		}
		propHandle.drop( group );
	}

	public void removeGroup( int pos ) throws SemanticException
	{
		PropertyHandle propHandle = model.getPropertyHandle( GROUPS_PROP );
		if ( propHandle == null )
		{
			return;
		}
		propHandle.drop( pos );
	}

	public IReportItem copy( )
	{
		return null;
	}
}
