package com.pritavel.dev.constant;

public class CodeNumConst {

	/** shownum of the system-config folder: below every normal shownum, so it sorts first */
	public static final int MIN = -100000;

	/** merge order of the code files: MID_START < MID < MID_END, with room for +-1 steps */
	public static final int MID_START = 10000;

	public static final int MID = 50000;

	public static final int MID_END = 90000;
}
