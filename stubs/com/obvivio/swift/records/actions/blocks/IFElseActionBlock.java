package com.obvivio.swift.records.actions.blocks;

import com.obvivio.swift.SwfWriter;
import com.obvivio.swift.records.ActionBlock;

/**
 * Stand-in for the SWF library: IF actions when the condition leaves true, else actions
 * otherwise, encoded as condition, If to the IF actions, else actions, Jump over the IF actions.
 */
public class IFElseActionBlock extends IFActionBlock
{

	private FlowActionBlock elseActions;

	public IFElseActionBlock( int version )
	{
		super( version );
		elseActions = new FlowActionBlock( version );
	}

	public void addElseAction( ActionBlock action )
	{
		elseActions.addAction( action );
	}

	public void write( SwfWriter out )
	{
		condition.write( out );
		branch( out, 0x9D, elseActions.getSize( ) + 5 );
		elseActions.write( out );
		branch( out, 0x99, ifActions.getSize( ) );
		ifActions.write( out );
	}
}
