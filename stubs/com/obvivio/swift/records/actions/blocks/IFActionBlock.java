package com.obvivio.swift.records.actions.blocks;

import com.obvivio.swift.SwfWriter;
import com.obvivio.swift.records.ActionBlock;

/**
 * Stand-in for the SWF library: IF actions that run when the condition leaves true, encoded as
 * condition, Not, If over the IF actions.
 */
public class IFActionBlock extends ActionBlock
{

	protected FlowActionBlock condition;
	protected FlowActionBlock ifActions;

	public IFActionBlock( int version )
	{
		condition = new FlowActionBlock( version );
		ifActions = new FlowActionBlock( version );
	}

	public void addConditionAction( ActionBlock action )
	{
		condition.addAction( action );
	}

	public void addIFAction( ActionBlock action )
	{
		ifActions.addAction( action );
	}

	/**
	 * Writes an If (0x9D) or Jump (0x99) whose offset counts from the end of the record.
	 */
	protected static void branch( SwfWriter out, int code, int offset )
	{
		out.ui8( code ).ui16( 2 ).ui16( offset );
	}

	public void write( SwfWriter out )
	{
		condition.write( out );
		out.ui8( 0x12 );
		branch( out, 0x9D, ifActions.getSize( ) );
		ifActions.write( out );
	}
}
