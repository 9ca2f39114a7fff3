/*
 * Clerk record ordered by short code; a null short code makes comparison throw
 * NullPointerException.
 */
package com.galvotec.epos.model;

public class Clerk implements Comparable<Clerk>
{
	public String username;
	public String rolename;
	public String shortCode;

	@Override
	public int compareTo(Clerk another) 
	{
		return shortCode.compareTo(another.shortCode);
	}
	
}
