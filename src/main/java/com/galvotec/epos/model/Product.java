package com.galvotec.epos.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SKU of a style: a colour and size pair with its bar code, price and stock. Field names are
 * the JSON keys.
 */
public class Product implements Parcelable
{
	public String id;
	public String styleId;
	public String codebar;
	public int colorID;
	public String colorName;
	public int sizeID;
	public String sizeName;
	public double price;
	public int stockAmount;
	public String image;

	public Product()
	{
		
	}

	/**
	 * Reads back in the exact order writeToParcel writes.
	 */
	public Product(Parcel source)
	{
		this.id = source.readString();
		this.styleId = source.readString();
		this.codebar = source.readString();
		this.colorID = source.readInt();
		this.colorName = source.readString();
		this.sizeID = source.readInt();
		this.sizeName = source.readString();
		this.price = source.readDouble();
		this.stockAmount = source.readInt();
		this.image = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(styleId);
		dest.writeString(codebar);
		dest.writeInt(colorID);
		dest.writeString(colorName);
		dest.writeInt(sizeID);
		dest.writeString(sizeName);
		dest.writeDouble(price);
		dest.writeInt(stockAmount);
		dest.writeString(image);
	}

	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>()
	{
		@Override
		public Product createFromParcel(Parcel source) {
			return new Product(source);
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};

	/**
	 * Products are equal when their ids are equal; a null id equals nothing but the same object.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (this == object) {
			return true;
		}
		return object instanceof Product && id != null && id.equals(((Product) object).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
