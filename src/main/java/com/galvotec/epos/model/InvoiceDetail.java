/*
 * Invoice with its line items, whose equality depends only on invoiceid.
 */
package com.galvotec.epos.model;

import java.util.ArrayList;
import java.util.List;

public class InvoiceDetail 
{
	public String invoiceno;
	public String title;
	public String invoiceid;
	public String acttime;
	public double totalmoney;
	public int totamamount;
	/**
	 * Starts as an empty list, so items can be added without a null check.
	 */
	public List<OrderItem> orderItemList = new ArrayList<OrderItem>();
	
	/**
	 * Matches on invoiceid alone; a null invoiceid on this object throws NullPointerException.
	 */
	public boolean equals(Object object)
	{
		boolean isEqauls = false;
		if(object instanceof InvoiceDetail)
		{
			InvoiceDetail invoice = (InvoiceDetail)object;
			if(this.invoiceid.equals(invoice.invoiceid))
			{
				isEqauls = true;
			}
		}
		return isEqauls;
	}
}
