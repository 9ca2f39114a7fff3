/*
 * One order line holding product name, image name, realprice, amont and money.
 */
package com.galvotec.epos.model;

public class OrderItem 
{
	public String productName;
	public String imageName;
	public double realprice;
	public int amont;
	public double money;
}
