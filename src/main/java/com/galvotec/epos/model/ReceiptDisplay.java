/*
 * Receipt layout settings: each boolean switches one receipt item on or off, and the texts
 * pageHead, address, tel, footer and website supply printed content. The record itself is tied to
 * a node through sysNodeID and id.
 */
package com.galvotec.epos.model;

/**
 * Receipt display settings.
 *
 */
public class ReceiptDisplay
{
	public boolean amountDisplayed;
	public boolean moneyDisplayed;
	public boolean codebarDisplayed;
	public boolean productNameDispleayed;
	public boolean priceDisplayed;
	public boolean discountDisplayed;
	public boolean payMoneyDisplayed;
	public boolean salerDisplayed;
	public boolean nodeNameDisplayed;
	public boolean memberDisplayed;
	public String pageHead;
	public String address;
	public String tel;
	/**
	 * Each of tel, footer, website and address has its own separate Displayed flag beside its
	 * text.
	 */
	public boolean telDisplayed;
	public String footer;
	public boolean footerDisplayed;
	public String website;
	public boolean websiteDisplayed;
	public String sysNodeID;
	public String id;
	public boolean addressDisplayed;
	public boolean returnMoneyDisplayed;
	public boolean paymentDisplayed;
	public boolean totalAmountDisplayed;
	public boolean totalMoneyDisplayed;
	public boolean invoiceNoDisplayed;
	public boolean shopNoDisplaed;
}
