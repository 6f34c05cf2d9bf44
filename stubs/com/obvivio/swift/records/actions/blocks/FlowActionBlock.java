/*
 * Writes its actions in the order they were added, with nothing between them.
 */
package com.obvivio.swift.records.actions.blocks;

import com.obvivio.swift.SwfWriter;
import com.obvivio.swift.records.ActionBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SWF library: actions that run one after another.
 */
public class FlowActionBlock extends ActionBlock
{

	protected int version;
	private List<ActionBlock> actions = new ArrayList<ActionBlock>( );

	public FlowActionBlock( int version )
	{
		this.version = version;
	}

	public void addAction( ActionBlock action )
	{
		actions.add( action );
	}

	public void write( SwfWriter out )
	{
		for ( ActionBlock action : actions )
		{
			action.write( out );
		}
	}
}
