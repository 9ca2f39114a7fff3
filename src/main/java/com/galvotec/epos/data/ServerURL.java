/*
 * Mutable static server addresses, loaded and saved by PreferencesUtil's getServerURL and
 * saveServerURL.
 */
package com.galvotec.epos.data;

public class ServerURL {
	/** ServerURL */

	public static String bgServerUrl = null;
	public static String serverNewHost = "http://203.0.113.57/phpeposapp";

	public static String serverKorderHost = "http://mall.example/mall";
}
