package com.obvivio.swift;

/**
 * Stand-in for the SWF library: the constants of the SWF format that the callers share.
 */
public interface SwfConstants
{

	/** Tag codes */
	public static final int TAG_END = 0, TAG_SHOW_FRAME = 1, TAG_DO_ACTION = 12,
			TAG_PLACE_OBJECT2 = 26, TAG_DEFINE_SPRITE = 39,
			TAG_FILE_ATTRIBUTES = 69;
}
