/*
 * Key strings for intent extras, plus a "package:" prefix, kept in one place so senders and
 * receivers use the same names.
 */
package com.caltevio.playerlib.define;

public class IntentDefine {
	public final static String PACAKAGE		= "package:";

	public final static String MESSAGE		= "message";
	public final static String DATA		    = "data";

	public final static String GCM_REGISTRATION_COMPLATE = "registrationComplete";

	public final static String TITLE		= "title";
	public final static String LINK			= "link_url";

	public final static String INDEX		= "index";
	public final static String VOL			= "vol";
}
