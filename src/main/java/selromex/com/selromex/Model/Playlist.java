/*
 * Holds one playlist's id, title, cover, song count and privacy flag, and passes it between
 * screens as a Parcelable. writeToParcel and the Parcel constructor move the same five strings in
 * the same order, and CREATOR rebuilds instances from a Parcel.
 */
package selromex.com.selromex.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * songCount is numeric text. availability is "1" (public) or "0" (private), and null when the
 * server did not send one.
 */
public class Playlist implements Parcelable {
    /**
     * These defaults keep the first four fields non-null for objects built with no arguments;
     * availability starts null and stays null unless setAvailability is called.
     */
    private String id = "", title = "", cover = "", songCount = "0", availability;

    public Playlist() {
    }

    /**
     * Leaves availability at its null default, so playlists built here read as having no privacy
     * value.
     */
    public Playlist(String id, String title, String cover, String songCount) {
        this.id = id;
        this.title = title;
        this.cover = cover;
        this.songCount = songCount;
    }

    /**
     * Reads strings in exactly the order writeToParcel writes them; adding a field means changing
     * both, or every later field shifts by one.
     */
    protected Playlist(Parcel in) {
        id = in.readString();
        title = in.readString();
        cover = in.readString();
        songCount = in.readString();
        availability = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeString(songCount);
        dest.writeString(availability);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public void settTitle(String title) { this.title = title; }

    public String getCover() { return cover; }

    public void setCover(String cover) { this.cover = cover; }

    public String getSongCount() { return songCount; }

    public void setSongCount(String songCount) { this.songCount = songCount; }

    public String getAvailability() { return availability; }

    public void setAvailability(String availability) { this.availability = availability; }
}
