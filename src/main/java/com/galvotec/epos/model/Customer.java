/*
 * Customer record that Android can pass between components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order and type, because a Parcel
 * stores values by position with no field names. Equality rests on id alone and ordering on
 * shortCode.
 */
package com.galvotec.epos.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Customer implements Parcelable ,Comparable<Customer> {
	public String id ;
	public String name;
	public String imagepath;
    public String headImg ;
	public int sex;
	public int source;
	public int useInt;
	public String weixin;
	public String birthDate;
	public String password;
	public String memberCode;
	public String mobile;
	public int totalInt;
	public String shortCode;
	
	public Customer()
	{
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a new field must be added at
	 * the same position in both methods or every later value shifts.
	 */
	public Customer (Parcel source)
	{
		this.id = source.readString();
		this.name =source.readString();
		this.imagepath =source.readString();
        this.headImg=source.readString();		
		this.sex=source.readInt();
		this.source=source.readInt();
		this.useInt=source.readInt();
		this.weixin=source.readString();
		this.birthDate=source.readString();
		this.password=source.readString();
		this.memberCode=source.readString();
		this.mobile=source.readString();
		this.totalInt=source.readInt();
		this.shortCode=source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(imagepath);
		dest.writeString(headImg);
		dest.writeInt(sex);
		dest.writeInt(source);
		dest.writeInt(useInt);
		dest.writeString(weixin);
		dest.writeString(birthDate);
		dest.writeString(password);
		dest.writeString(memberCode);
		dest.writeString(mobile);
		dest.writeInt(totalInt);
		dest.writeString(shortCode);
		
	}
	
	/**
	 * Creator that the Android framework calls to rebuild a Customer, or an array of them, from a
	 * Parcel.
	 */
	public static final Creator<Customer> CREATOR = new Creator<Customer>() {

		@Override
		public Customer createFromParcel(Parcel source) {
			return new Customer(source);
		}

		@Override
		public Customer[] newArray(int size) {
			return new Customer[size];
		}
	};
	
	/**
	 * Two customers are equal when their ids match, whatever the other fields hold; a null id on
	 * this object throws NullPointerException, while a null argument returns false.
	 */
	public boolean equals(Object object)
	{
		boolean isEquals = false;
		if(object instanceof Customer)
		{
			Customer customer = (Customer)object;
			if(this.id.equals(customer.id))
			{
				isEquals = true;
			}
		}
		return isEquals;
	}

	/**
	 * Orders by shortCode in String's case-sensitive lexicographic order, so "A10" sorts before
	 * "A9" because '1' precedes '9'.
	 */
	@Override
	public int compareTo(Customer another) 
	{
		return shortCode.compareTo(another.shortCode);
	}
}
