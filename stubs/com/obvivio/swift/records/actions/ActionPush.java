package com.obvivio.swift.records.actions;

import com.obvivio.swift.SwfWriter;

/**
 * Stand-in for the SWF library: the Push action (0x96) of one typed value.
 */
public class ActionPush extends Action
{

	public static final byte TYPE_STRING = 0, TYPE_NULL = 2, TYPE_UNDEFINED = 3,
			TYPE_REGISTER = 4, TYPE_BOOLEAN = 5, TYPE_INTEGER = 7;

	private SwfWriter value = new SwfWriter( );

	/**
	 * Pushes undefined.
	 */
	public ActionPush( )
	{
		super( 0x96 );
		value.ui8( TYPE_UNDEFINED );
	}

	/**
	 * Pushes a string, or null for a null string.
	 */
	public ActionPush( String string )
	{
		super( 0x96 );
		if ( string == null )
		{
			value.ui8( TYPE_NULL );
		}
		else
		{
			value.ui8( TYPE_STRING ).string( string );
		}
	}

	public ActionPush( long integer )
	{
		this( (int) integer );
	}

	public ActionPush( int integer )
	{
		super( 0x96 );
		value.ui8( TYPE_INTEGER ).ui32( integer );
	}

	public ActionPush( boolean bool )
	{
		super( 0x96 );
		value.ui8( TYPE_BOOLEAN ).ui8( bool ? 1 : 0 );
	}

	/**
	 * Pushes a one-byte value of the given type, such as a register number.
	 */
	public ActionPush( byte type, int number )
	{
		super( 0x96 );
		value.ui8( type ).ui8( number );
	}

	public static ActionPush undefined( )
	{
		return new ActionPush( );
	}

	protected byte[] getPayload( )
	{
		return value.toByteArray( );
	}
}
