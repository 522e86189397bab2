/*
 * Holds a country's name, code, thumbnail and the word for its people, all fixed by the
 * constructor and read through getters. It passes through a Parcel as four strings, read back in
 * the order they were written.
 */
package selromex.com.selromex.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * people is what the country's people are called (e.g. "Nigerian"), read by getPeopleCalled.
 */
public class Country implements Parcelable {
    /**
     * No field has a default and there is no no-argument constructor, so each value is whatever
     * the caller passed, null included.
     */
    private String name, code, thumbnail, people;

    public Country(String name, String code, String thumbnail, String people) {
        this.name = name;
        this.code = code;
        this.thumbnail = thumbnail;
        this.people = people;
    }

    protected Country(Parcel in) {
        name = in.readString();
        code = in.readString();
        thumbnail = in.readString();
        people = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay name, code, thumbnail, people to match the Parcel constructor.
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(thumbnail);
        dest.writeString(people);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    public String getName() { return name; }

    public String getCode() { return code; }

    public String getThumbnail() { return thumbnail; }

    public String getPeopleCalled() { return people; }
}
