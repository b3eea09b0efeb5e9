/*
 * Wraps a Parcel for chained writes that tolerate null. Each write method puts a default in place
 * of null (false, the empty string or 0) and returns this, so calls can be chained. A boolean goes
 * out as one byte, 1 or 0, and the static readBoolean reads one byte back. Values must be read in
 * the same order they were written.
 */
package br.com.galvidor.commons.util;

import android.os.Parcel;

/**
 * Helper to write/read data into/from Parcel objects
 *
 */
public class ParcelU {

	private final Parcel parcel;
	private static final byte BOOLEAN_FALSE = (byte) 0;
	private static final byte BOOLEAN_TRUE = (byte) 1;

	public ParcelU(Parcel parcel) {
		this.parcel = parcel;
	}

	public static boolean readBoolean(Parcel in) {
		// Any byte other than 1, such as 0 or 2, reads as false.
		return in.readByte() == BOOLEAN_TRUE;
	}

	public ParcelU writeBoolean(Boolean value) {
		return writeBoolean(value, false);
	}

	public ParcelU writeBoolean(Boolean value, boolean defaultValue) {

		if (value == null) {
			value = defaultValue;
		}

		if (value) {
			parcel.writeByte(BOOLEAN_TRUE);
		} else {
			parcel.writeByte(BOOLEAN_FALSE);
		}

		return this;
	}

	public ParcelU writeString(String value) {
		return writeString(value, StringUtils.EMPTY);
	}

	public ParcelU writeString(String value, String defaultValue) {

		parcel.writeString(value == null ? defaultValue : value);

		return this;
	}

	public ParcelU writeInt(Integer value) {
		return writeInt(value, 0);
	}

	public ParcelU writeInt(Integer value, int defaultValue) {

		parcel.writeInt(value == null ? defaultValue : value);

		return this;
	}

	public ParcelU writeLong(Long value) {
		return writeLong(value, 0);
	}

	public ParcelU writeLong(Long value, long defaultValue) {
		parcel.writeLong(value == null ? defaultValue : value);
		return this;
	}

}
