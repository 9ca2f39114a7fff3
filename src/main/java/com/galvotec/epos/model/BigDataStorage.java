/*
 * Static customer and style lists shared across the app; both start null.
 */
package com.galvotec.epos.model;

import java.util.List;

public class BigDataStorage 
{
	public static List<Customer> customerList;
	public static List<StyleDetail> styleDetailList;

}
