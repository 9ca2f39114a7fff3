/*
 * Serializable user record with node ids, name, memo, image name and path, and an int user status.
 */
package com.galvotec.epos.model;

import java.io.Serializable;

public class UserInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String nodeName;
	public String tpassId;
	public String memo;
	public String bgNodeID;
	public String imageName;
    public String imagePath;
    public String sysNodeID;
    public int userstatus;
}
