/*
 * Serializable shop record with ids, name, memo, and image name and path.
 */
package com.galvotec.epos.model;

import java.io.Serializable;

public class Shop implements Serializable{
	private static final long serialVersionUID = 1L;
	public String sysNodeId ;
	public String nodeId;
	public String nodeName;
	public String memo;
	public String imageName;
    public String imagePath;
}
