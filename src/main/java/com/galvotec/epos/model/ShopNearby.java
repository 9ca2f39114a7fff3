/*
 * Shop entry with a distance and address; not Serializable, unlike Shop.
 */
package com.galvotec.epos.model;

public class ShopNearby
{
	public String nodeId;
	public String nodeName;
	public String memo;
	public String imageName;
	public int distance;
	public String address;
}
