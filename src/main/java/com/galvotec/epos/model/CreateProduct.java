/*
 * Mutable data holder with public fields for a product's barcode, size and color IDs, stock amount
 * and price.
 */
package com.galvotec.epos.model;

/**
 * Add stock/product.
 */
public class CreateProduct {

    public String codebar;
    public int sizeID;
    public int colorID;
    public int stockAmount;
    public double price;

}
