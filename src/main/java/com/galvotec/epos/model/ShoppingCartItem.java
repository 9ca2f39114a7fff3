/*
 * Cart line that travels between Android components as a Parcelable, wrapping a Product with
 * quantity, prices, discount and stock. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so reordering either side shifts every later value. The nested
 * product goes through writeParcelable, so Product must itself be Parcelable.
 */
package com.galvotec.epos.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ShoppingCartItem implements Parcelable
{
	public String imagePath;
	public int amount;
	public double titalPrice;
	public double salePrice;
	public double discount;
	public Product product;
	public String styleName;
	public int totalStock;
	public boolean isEditable;
	public double discountPrice;
	public double totalPriceAfterDiscount;
	
	public ShoppingCartItem ()
	{
		
	}
	public ShoppingCartItem (Parcel source)
	{
		this.imagePath=source.readString();
		this.amount=source.readInt();
		this.titalPrice=source.readDouble();
		this.salePrice=source.readDouble();
		this.discount=source.readDouble();
		// Uses this class's loader to find Product's Creator; a product written as null comes back
		// as null.
		this.product = (Product) source.readParcelable(getClass().getClassLoader());
		this.styleName=source.readString();
		this.totalStock=source.readInt();
		// The boolean crosses the Parcel as one byte, 1 for true and 0 for false, matching
		// writeByte below.
		this.isEditable=(source.readByte()!=0)?true:false;
		this.discountPrice=source.readDouble();
		this.totalPriceAfterDiscount=source.readDouble();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(imagePath);
		dest.writeInt(amount);
		dest.writeDouble(titalPrice);
		dest.writeDouble(salePrice);
		dest.writeDouble(discount);
		dest.writeParcelable(product, flags);
		dest.writeString(styleName);
		dest.writeInt(totalStock);
		dest.writeByte((byte) (isEditable?1:0));
		dest.writeDouble(discountPrice);
		dest.writeDouble(totalPriceAfterDiscount);
	}
	
	public static final Parcelable.Creator<ShoppingCartItem> CREATOR= new Parcelable.Creator<ShoppingCartItem>()
	{
		@Override
		public ShoppingCartItem createFromParcel(Parcel source) 
		{
			return new ShoppingCartItem(source);
		}

		@Override
		public ShoppingCartItem[] newArray(int size) {
			return new ShoppingCartItem[size];
		}
	};
	
	/**
	 * Cart items are equal when their products are equal, so two lines of one product match
	 * whatever their amount or price; a null product on this object throws NullPointerException.
	 */
	public boolean equals(Object object)
	{
		boolean isEqauls = false;
		if(object instanceof ShoppingCartItem)
		{
			ShoppingCartItem sc = (ShoppingCartItem)object;
			if(this.product.equals(sc.product))
			{
				isEqauls = true;
			}
		}
		return isEqauls;
	}
}
