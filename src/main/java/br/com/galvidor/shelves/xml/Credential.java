/*
 * Holds one sign-in credential as six strings and is Parcelable, so it can be passed between
 * Android components. writeToParcel writes the fields in a fixed order, and both the private
 * Parcel constructor used by CREATOR and the static fromParcel read them back in that same order.
 */
package br.com.galvidor.shelves.xml;

import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable {

    /**
     * Filled from the token attribute of a credentials element.
     */
    private String cookie;

    private String type;

    private String group;

    /**
     * The element's trimmed text content, as opposed to its attributes.
     */
    private String value;

    private String name;

    private String typeToDisplay;

    public Credential() {
        super();
    }

    public String cookie() {
        return cookie;
    }

    public void setCookie(String value) {
        cookie = value;
    }

    public String type() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String group() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String value() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public void setTypeToDisplay(String typeToDisplay) {
        this.typeToDisplay = typeToDisplay;
    }

    public String typeToDisplay() {
        return typeToDisplay;
    }

    // ------ Parcelable --------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the parcel layout: cookie, type, group, value, name, typeToDisplay.
     * Changing it without changing both readers would put strings into the wrong fields. The flags
     * argument is ignored.
     */
    @Override
    public void writeToParcel(Parcel parcel, int arg1) {
        parcel.writeString(cookie);
        parcel.writeString(type);
        parcel.writeString(group);
        parcel.writeString(value);
        parcel.writeString(name);
        parcel.writeString(typeToDisplay);
    }

    static public final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            return new Credential(source);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    private Credential(Parcel source) {
        setCookie(source.readString());
        setType(source.readString());
        setGroup(source.readString());
        setValue(source.readString());
        setName(source.readString());
        setTypeToDisplay(source.readString());
    }

    /**
     * Reads one credential from the parcel's current position and advances past its six strings,
     * which lets ParcelableCredentialList read several in a row; it reads in the same order as the
     * private constructor.
     */
    static public Credential fromParcel(Parcel source) {
        Credential cred = new Credential();

        cred.setCookie(source.readString());
        cred.setType(source.readString());
        cred.setGroup(source.readString());
        cred.setValue(source.readString());
        cred.setName(source.readString());
        cred.setTypeToDisplay(source.readString());

        return cred;
    }

}
