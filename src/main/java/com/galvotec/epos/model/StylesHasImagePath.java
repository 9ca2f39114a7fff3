/*
 * Serializable flat style record like Styles, also carrying styleCode and imagepath; imageNames
 * and products stay plain strings.
 */
package com.galvotec.epos.model;

import java.io.Serializable;

public class StylesHasImagePath implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String id;
	public String sysNodeId;
	public String imageNames;
	public String shortCode;
	public double price;
	public int classID;
	public String className;
	public int stockAmount;
	public String styleCode;
	public boolean isSale;
	public String imagepath;
	public String styleName;
	public String products;
    
}
