package br.com.galvidor.renderer.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

import br.com.galvidor.commons.math.Vector2D;

/**
 * Size of the container a page is fitted into. WRAP (-12) on an axis means the container follows
 * the content there, so the page is not centred on that axis; wrap on both axes leaves the page
 * unstretched.
 */
public class Size implements Parcelable {
	
	public static final int WRAP = -12;
	
	private final int width;
	private final int height;
	
	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public static Size of(Vector2D size) {
		return new Size((int) size.width(), (int) size.height());
	}
	
	public static Size matchParent() {
		return new Size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	public static Size wrapContent() {
		return new Size(WRAP, WRAP);
	}
	
	public int width() {
		return width;
	}
	
	public int height() {
		return height;
	}
	
	public boolean isWrapWidth() {
		return width == WRAP;
	}
	
	public boolean isWrapHeight() {
		return height == WRAP;
	}
	
	public boolean isWrapContent() {
		return isWrapWidth() && isWrapHeight();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
	}
	
	public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
		public Size createFromParcel(Parcel in) {
			return new Size(in.readInt(), in.readInt());
		}
		
		public Size[] newArray(int size) {
			return new Size[size];
		}
	};
}
