/*
 * Carries an error as a Parcelable value made of an error number, a message and a currentTransport
 * flag, which is false unless the three-argument constructor sets it. CREATOR rebuilds instances
 * through the private Parcel constructor, which calls readFromParcel, so writeToParcel and
 * readFromParcel must keep the same field order. Equality and hashing use all three fields.
 */
package com.dalvavan.microserver;

import android.os.Parcel;
import android.os.Parcelable;

public class MSError implements Parcelable {

	public static final Parcelable.Creator<MSError> CREATOR = new Parcelable.Creator<MSError>() {

		@Override
		public MSError createFromParcel(Parcel source) {
			return new MSError(source);
		}

		@Override
		public MSError[] newArray(int size) {
			return new MSError[size];
		}
	};
	
	private int errorNo;
	private String msg;
	private boolean currentTransport;
	
	/**
	 * Reads in the same order writeToParcel writes: int, string, then one byte, where any nonzero
	 * byte counts as true.
	 */
	void readFromParcel(Parcel source) {
		errorNo = source.readInt();
		msg = source.readString();
		currentTransport = (source.readByte() != 0);
	}
		
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MSError msError = (MSError) o;

		if (errorNo != msError.errorNo) return false;
		if (currentTransport != msError.currentTransport) return false;
		if (!msg.equals(msError.msg)) return false;

		return true;
	}
	
	public int getErrorNo() {
		return errorNo;
	}
	
	public String getMsg() {
		return msg;
	}

	/**
	 * Folds the fields with multiplier 31; for example errorNo 2, message hash 5 and flag true
	 * give (31*2+5)*31+1 = 2078.
	 */
	@Override
	public int hashCode() {
		int result = errorNo;
		result = 31 * result + msg.hashCode();
		result = 31 * result + (currentTransport ? 1 : 0);
		return result;
	}

	public boolean isCurrentTransport() { return currentTransport; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(errorNo);
		dest.writeString(msg);
		dest.writeByte((byte)(currentTransport ? 1 : 0));
	}
	
	MSError() {
		errorNo = 0;
		msg = "";
		currentTransport = false;
	}

	public MSError(int errorNo, String msg) {
		this.currentTransport = false;
		this.errorNo = errorNo;
		this.msg = msg;
	}

	public MSError(int errorNo, String msg, boolean currentTransport) {
		this.errorNo = errorNo;
		this.msg = msg;
		this.currentTransport = currentTransport;
	}

	/**
	 * Defaults are set first, then overwritten from the parcel.
	 */
	private MSError(Parcel source) {
		errorNo = 0;
		msg = "";
		currentTransport = false;
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
