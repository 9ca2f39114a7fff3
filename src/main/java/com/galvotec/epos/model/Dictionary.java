package com.galvotec.epos.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the data dictionary (a colour, size or category). Field names are the JSON keys.
 */
public class Dictionary implements Parcelable
{
	public int dataCode;
	public String dataName;

	public Dictionary()
	{
		
	}

	public Dictionary(Parcel source)
	{
		this.dataCode = source.readInt();
		this.dataName = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(dataCode);
		dest.writeString(dataName);
	}

	public static final Parcelable.Creator<Dictionary> CREATOR = new Parcelable.Creator<Dictionary>()
	{
		@Override
		public Dictionary createFromParcel(Parcel source) {
			return new Dictionary(source);
		}

		@Override
		public Dictionary[] newArray(int size) {
			return new Dictionary[size];
		}
	};

	/**
	 * Entries are equal when their dataCode is equal, so a fresh instance built from a product
	 * matches the one already in a list.
	 */
	@Override
	public boolean equals(Object object)
	{
		return object instanceof Dictionary && dataCode == ((Dictionary) object).dataCode;
	}

	@Override
	public int hashCode() {
		return dataCode;
	}
}
