/*
 * Holds one area entry as six strings and implements Parcelable so it can be put into a Parcel.
 * The parcel constructor reads the strings back in the order writeToParcel writes them.
 */
package cn.com.norronix.zjessc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A social-security card's issuing area, as csb/validateSign lists it.
 */
public class Area implements Parcelable {
    public String aab301;
    public String aab302;
    public String aaz500;
    public String aaz502;
    public String code;
    public String signInfo;

    public Area(String aab301, String aab302, String aaz500, String aaz502, String code, String signInfo) {
        this.aab301 = aab301;
        this.aab302 = aab302;
        this.aaz500 = aaz500;
        this.aaz502 = aaz502;
        this.code = code;
        this.signInfo = signInfo;
    }

    /**
     * The read order must match the write order in writeToParcel, or the field values swap
     * silently.
     */
    protected Area(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    /**
     * code "-1" is the card in use in the current area.
     */
    public String getCardStatus() {
        // Any other code, including null, gives the selectable label.
        return "-1".equals(code) ? "当前使用" : "可选择";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aab301);
        dest.writeString(aab302);
        dest.writeString(aaz500);
        dest.writeString(aaz502);
        dest.writeString(code);
        dest.writeString(signInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract to rebuild single Area objects and arrays from a Parcel.
     */
    public static final Creator<Area> CREATOR = new Creator<Area>() {
        @Override
        public Area createFromParcel(Parcel in) {
            return new Area(in);
        }

        @Override
        public Area[] newArray(int size) {
            return new Area[size];
        }
    };
}
