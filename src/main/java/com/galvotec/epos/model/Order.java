/*
 * Mutable data holder whose only field is an integer id.
 */
package com.galvotec.epos.model;

public class Order{
    public int id;
}
