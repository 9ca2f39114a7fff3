/*
 * Flat invoice summary whose line items stay in the dtls string instead of a list.
 */
package com.galvotec.epos.model;

public class Invoices 
{
	public String invoiceno;
	public String title;
	public double totalmoney;
	public String acttime;
	public int totamamount;
	public String invoiceid;
	public String dtls; // dtls is not invoiceDetail
}
