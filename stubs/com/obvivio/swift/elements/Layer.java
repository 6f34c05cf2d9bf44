package com.obvivio.swift.elements;

import com.obvivio.swift.SwfConstants;
import com.obvivio.swift.SwfWriter;
import com.obvivio.swift.records.ActionBlock;
import com.obvivio.swift.tags.DoAction;

/**
 * Stand-in for the SWF library: a named movie clip, written as a DefineSprite of one frame that
 * runs its actions, placed by PlaceObject2 under its name.
 */
public class Layer implements SwfConstants
{

	private int id;
	private String name;
	private DoAction actions = new DoAction( );

	public Layer( int id )
	{
		this.id = id;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public void addAction( ActionBlock action )
	{
		actions.addAction( action );
	}

	public void write( SwfWriter out, int depth )
	{
		SwfWriter sprite = new SwfWriter( ).ui16( id ).ui16( 1 );
		actions.write( sprite );
		sprite.tag( TAG_SHOW_FRAME, new byte[0] ).tag( TAG_END, new byte[0] );
		out.tag( TAG_DEFINE_SPRITE, sprite.toByteArray( ) );

		SwfWriter place = new SwfWriter( ).ui8( name == null ? 0x02 : 0x22 )
				.ui16( depth ).ui16( id );
		if ( name != null )
		{
			place.string( name );
		}
		out.tag( TAG_PLACE_OBJECT2, place.toByteArray( ) );
	}
}
