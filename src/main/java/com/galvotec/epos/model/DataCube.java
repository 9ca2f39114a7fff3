/*
 * Serializable holder of a URL, a display name and an image name.
 */
package com.galvotec.epos.model;

import java.io.Serializable;

public class DataCube implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String url;
	public String name;
	public String imageName;
}
