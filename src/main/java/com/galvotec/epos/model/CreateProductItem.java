package com.galvotec.epos.model;

import java.math.BigDecimal;

/**
 * 
 * This class is only for create new product.
 *
 */
public class CreateProductItem 
{
	/**
	 * Size and colour IDs pair with their names; one entry per size and colour combination.
	 */
	public int sizeID;  // 表示尺码ID
	public String sizeName;  //尺码名称
	public int colorID;
	public String colorName; //颜色名称
	public int stockAmount;
	public BigDecimal price;
	public String codebar;
}
