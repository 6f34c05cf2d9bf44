package com.obvivio.swift.tags;

import com.obvivio.swift.SwfConstants;
import com.obvivio.swift.SwfWriter;
import com.obvivio.swift.records.actions.blocks.FlowActionBlock;
import com.obvivio.swift.records.ActionBlock;

/**
 * Stand-in for the SWF library: the DoAction tag (code 12), its actions followed by the end of
 * actions.
 */
public class DoAction implements Tag, SwfConstants
{

	private FlowActionBlock actions = new FlowActionBlock( 0 );

	public void addAction( ActionBlock action )
	{
		actions.addAction( action );
	}

	public void write( SwfWriter out )
	{
		SwfWriter body = new SwfWriter( );
		actions.write( body );
		out.tag( TAG_DO_ACTION, body.ui8( 0 ).toByteArray( ) );
	}
}
