/*
 * Holds an artist's id, title, cover and bio, and passes them through a Parcel in one fixed order
 * that is the same in writeToParcel and the Parcel constructor.
 */
package selromex.com.selromex.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * id stays null on an Artist() until a real artist is known; callers test getId() != null.
 */
public class Artist implements Parcelable {
    private String id, title = "", cover = "", bio = "";

    public Artist() {
    }

    public Artist(String id, String title, String cover, String bio) {
        this.id = id;
        this.title = title;
        this.cover = cover;
        this.bio = bio;
    }

    protected Artist(Parcel in) {
        // Parcel strings may be null, so a null id written by writeToParcel reads back as null and
        // the null test still works after a trip through an Intent.
        id = in.readString();
        title = in.readString();
        cover = in.readString();
        bio = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeString(bio);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    public String getId() { return id; }

    public String getTitle() { return title; }

    /**
     * The only setter; id, cover and bio change only through a constructor.
     */
    public void settTitle(String title) { this.title = title; }

    public String getCover() { return cover; }

    public String getBio() { return bio; }
}
