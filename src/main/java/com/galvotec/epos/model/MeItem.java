/*
 * Pairs a display name with an int image resource value.
 */
package com.galvotec.epos.model;

//名称和对应的图片
public class MeItem
{
    public String name;
    public int imgRes;
}
