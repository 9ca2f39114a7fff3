package com.galvotec.epos.model;

/**
 * Reply of a submitted order, printed on the receipt. Field names are the JSON keys.
 */
public class ResponseSubmitOrder
{
	public String nodeName;
	public String saller;
	public String invoiceNo;
	public String memberId;
	public int integral;
	public int usableInt;
	public int totalAmount;
	public double totalMoney;
	public String address;
	public String tel;
	public String website;
	public String footer;
}
