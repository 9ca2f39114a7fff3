/*
 * Serializable customer record with the same fields as Customer except imagepath; with no equals
 * or compareTo, instances compare by identity.
 */
package com.galvotec.epos.model;

import java.io.Serializable;

public class CustomerNotImagePath implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id ;
	public String name;
	public int sex;
	public int source;
	public int useInt;
	public String weixin;
	public String birthDate;
	public String password;
	public String memberCode;
	public String mobile;
	public int totalInt;
	public String shortCode;
    public String headImg;
}
