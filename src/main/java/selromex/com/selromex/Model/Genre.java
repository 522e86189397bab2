/*
 * Holds a genre's name, code and thumbnail, set once by the constructor, and carries them through
 * a Parcel as three strings read in the order written.
 */
package selromex.com.selromex.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no setters, so a Genre is changed only by building a new one.
 */
public class Genre implements Parcelable {
    private String name, code, thumbnail;

    public Genre(String name, String code, String thumbnail) {
        this.name = name;
        this.code = code;
        this.thumbnail = thumbnail;
    }

    protected Genre(Parcel in) {
        name = in.readString();
        code = in.readString();
        thumbnail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the Parcel constructor.
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(thumbnail);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

    public String getName() { return name; }

    public String getCode() { return code; }

    public String getThumbnail() { return thumbnail; }
}
