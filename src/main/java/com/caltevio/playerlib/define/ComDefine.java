/*
 * Shared constants: the text encoding name, a bridge name, three HTTP timeout values, and distinct
 * request codes for telling activity results apart.
 */
package com.caltevio.playerlib.define;

public class ComDefine {

	public static final String CHAR_SET = "utf-8";
	public static final String BRIDGE = "RwBridge";

	public static final int HTTP_CONN_TIMEOUT = 10;
	public static final int HTTP_WRITE_TIMEOUT = 10;
	public static final int HTTP_READ_TIMEOUT = 10;

	public static final int ACT_RESULT_FILE			= 202;
	public static final int ACT_RESULT_FILE_21		= 205;
	public static final int ACT_RESULT_STUDY		= 206;
	public static final int ACT_RESULT_PLAYER		= 207;
}
