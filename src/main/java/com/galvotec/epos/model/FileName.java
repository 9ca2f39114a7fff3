/*
 * Wraps a single file name string in an otherwise empty object.
 */
package com.galvotec.epos.model;

public class FileName 
{
	public String filename;
}
