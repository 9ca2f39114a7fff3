/*
 * Flat style record where imageNames and products are single strings rather than lists as in
 * StyleDetail.
 */
package com.galvotec.epos.model;

public class Styles 
{
    public String id;
    public String sysNodeId;
    public String imageNames;
    public String shortCode;
    public double price;
    public int classID;
    public String className;
    public int stockAmount;
    public boolean isSale;
    public String styleName;
    public String products;
}
