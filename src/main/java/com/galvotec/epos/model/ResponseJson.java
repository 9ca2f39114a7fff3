/*
 * Holds a version string and a download URL from a response.
 */
package com.galvotec.epos.model;

public class ResponseJson 
{
	public String version;
	public String downloadurl;
}
