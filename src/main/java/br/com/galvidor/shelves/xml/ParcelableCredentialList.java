/*
 * Wraps a list of Credential objects so the whole list can go through a Parcel. The layout is the
 * element count followed by each credential in list order, and the private constructor reads that
 * layout back into a new list.
 */
package br.com.galvidor.shelves.xml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelableCredentialList implements Parcelable {

    private final List<Credential> data;

    public ParcelableCredentialList() {
        data = new ArrayList<Credential>();
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it show up here and in
     * what gets written.
     */
    public ParcelableCredentialList(List<Credential> data) {
        this.data = data;
    }

    public Credential get(int idx) {
        return data.get(idx);
    }

    public List<Credential> list() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        // The count goes first because the reader loops exactly that many times.
        dest.writeInt(data.size());
        for (Credential credential : data) {
            credential.writeToParcel(dest, 0);
        }
    }

    static public final Parcelable.Creator<ParcelableCredentialList> CREATOR = new Creator<ParcelableCredentialList>() {
        @Override
        public ParcelableCredentialList createFromParcel(Parcel source) {
            return new ParcelableCredentialList(source);
        }

        @Override
        public ParcelableCredentialList[] newArray(int size) {
            return new ParcelableCredentialList[size];
        }
    };

    /**
     * this() supplies the empty ArrayList before it is filled. n is read once, so a count of 2
     * reads two credentials of six strings each.
     */
    private ParcelableCredentialList(Parcel source) {
        this();
        for (int i = 0, n = source.readInt(); i < n; ++i) {
            data.add(Credential.fromParcel(source));
        }
    }

}
