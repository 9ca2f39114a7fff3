/*
 * Product style carrying identifiers, name, sale flag, price, class, stock, image names and its
 * list of Product variants. It moves between Android components as a Parcelable: writeToParcel and
 * the Parcel constructor must keep the same field order and encoding, since a Parcel holds values
 * only by position. Styles sort by shortCode and are equal by id.
 */
package com.galvotec.epos.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StyleDetail implements Comparable<StyleDetail>, Parcelable{
	public String id;
	public String styleCode;
	public String sysNodeId;
	public String styleName;
	public boolean isSale;
	public String imagePath;
	/**
	 * Null after the no-arg constructor, but always a list after unparcelling, because the Parcel
	 * constructor creates fresh lists before reading.
	 */
	public List<String> imageNames;
	public String shortCode;                          
	public double price;
	public int classID;
	public String className;
	public int stockAmount;
	public List<Product> products;
	public boolean isSingleSKU;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getStyleCode() {
		return styleCode;
	}
	public void setStyleCode(String styleCode) {
		this.styleCode = styleCode;
	}
	public String getSysNodeId() {
		return sysNodeId;
	}
	public void setSysNodeId(String sysNodeId) {
		this.sysNodeId = sysNodeId;
	}
	public String getStyleName() {
		return styleName;
	}
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}
	public boolean isSale() {
		return isSale;
	}
	public void setSale(boolean isSale) {
		this.isSale = isSale;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public List<String> getImageNames() {
		return imageNames;
	}
	public void setImageNames(List<String> imageNames) {
		this.imageNames = imageNames;
	}
	public String getShortCode() {
		return shortCode;
	}
	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public int getClassID() {
		return classID;
	}
	public void setClassID(int classID) {
		this.classID = classID;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public int getStockAmount() {
		return stockAmount;
	}
	public void setStockAmount(int stockAmount) {
		this.stockAmount = stockAmount;
	}
	public List<Product> getProducts() {
		return products;
	}
	public void setProducts(List<Product> products) {
		this.products = products;
	}
	public boolean isSingleSKU() {
		return isSingleSKU;
	}
	public void setSingleSKU(boolean isSingleSKU) {
		this.isSingleSKU = isSingleSKU;
	}
	public StyleDetail()
	{
		
	}

	/**
	 * Case-sensitive lexicographic order on shortCode, so "A10" sorts before "A9" because '1'
	 * precedes '9'; a null shortCode on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(StyleDetail another) 
	{
		return this.shortCode.compareTo(another.shortCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.styleCode);
		dest.writeString(this.sysNodeId);
		dest.writeString(this.styleName);
		// Booleans go out as one byte, 1 or 0, and the reader treats only 1 as true.
		dest.writeByte((byte) (this.isSale ? 1 : 0));
		dest.writeString(this.imagePath);
		// writeStringList records a count and then each string, so a null list is read back as an
		// empty one.
		dest.writeStringList(this.imageNames);
		dest.writeString(this.shortCode);
		dest.writeDouble(this.price);
		dest.writeInt(this.classID);
		dest.writeString(this.className);
		dest.writeInt(this.stockAmount);
		// writeList writes each element by its runtime type, so each Product must be a type Parcel
		// can write, such as a Parcelable, or writing throws.
		dest.writeList(this.products);
		dest.writeByte((byte) (this.isSingleSKU ? 1 : 0));
	}

	/**
	 * Reads in the order writeToParcel writes: four strings, the sale byte, image path and names,
	 * shortCode, price, class, stock, products and the SKU byte.
	 */
	public StyleDetail(Parcel in) {
		this.id = in.readString();
		this.styleCode = in.readString();
		this.sysNodeId = in.readString();
		this.styleName = in.readString();
		this.isSale = in.readByte() == 1;
		this.imagePath = in.readString();
		// readStringList fills an existing list rather than returning one, hence the fresh
		// ArrayList first.
		this.imageNames = new ArrayList<String>();
		in.readStringList(this.imageNames);
		this.shortCode = in.readString();
		this.price = in.readDouble();
		this.classID = in.readInt();
		this.className = in.readString();
		this.stockAmount = in.readInt();
		this.products = new ArrayList<Product>();
		// The class loader passed here is used to find each Product's Creator while rebuilding the
		// list.
		in.readList(this.products, getClass().getClassLoader());
		this.isSingleSKU = in.readByte() == 1;
	}
	
	/**
	 * Creator the framework calls to rebuild a StyleDetail or an array of them.
	 */
	public static final Parcelable.Creator<StyleDetail> CREATOR = new Creator<StyleDetail>() {

		@Override
		public StyleDetail createFromParcel(Parcel source) {
			return new StyleDetail(source);
		}

		@Override
		public StyleDetail[] newArray(int size) {
			return new StyleDetail[size];
		}
	};
	
	/**
	 * Matches on id only; a null id on this object throws NullPointerException, while a null
	 * argument returns false.
	 */
	public boolean equals(Object object)
	{
		boolean isEqauls = false;
		if(object instanceof StyleDetail)
		{
			StyleDetail sd = (StyleDetail) object;
			if(this.id.equals(sd.id))
			{
				isEqauls = true;
			}
		}
		return isEqauls;
	}
	/**
	 * Debug text for most fields; styleCode and isSingleSKU are left out.
	 */
	@Override
	public String toString() {
		return "StyleDetail [id=" + id + ", sysNodeId=" + sysNodeId
				+ ", styleName=" + styleName + ", isSale=" + isSale
				+ ", imagePath=" + imagePath + ", imageNames=" + imageNames
				+ ", shortCode=" + shortCode + ", price=" + price
				+ ", classID=" + classID + ", className=" + className
				+ ", stockAmount=" + stockAmount + ", products=" + products
				+ "]";
	}
}
