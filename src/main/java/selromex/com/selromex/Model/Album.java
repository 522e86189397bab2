/*
 * Holds one album's position, id, names, cover and free-download flag, and can be passed between
 * Android components as a Parcelable. The Parcel constructor reads the fields in the exact order
 * writeToParcel writes them, with the flag stored as one byte. CREATOR is what the platform uses
 * to rebuild an Album. On the no-argument constructor the strings start as "".
 */
package selromex.com.selromex.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * freeDownload (6th constructor argument) is read by getDownloadFlag and written by
 * setFreeDownloadFlag.
 */
public class Album implements Parcelable {
    /**
     * No getter or setter is shown for position; it is set only by the constructor and carried
     * through the Parcel.
     */
    private int position;
    private String id = "", albumName = "", artistName = "", cover = "";
    private boolean freeDownload;

    public Album() {
    }

    public Album(int position, String id, String albumName, String artistName, String cover, boolean freeDownload) {
        this.position = position;
        this.id = id;
        this.albumName = albumName;
        this.artistName = artistName;
        this.cover = cover;
        this.freeDownload = freeDownload;
    }

    protected Album(Parcel in) {
        position = in.readInt();
        id = in.readString();
        albumName = in.readString();
        artistName = in.readString();
        cover = in.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        freeDownload = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be added at the same point in both this method and the Parcel
        // constructor, or every later field reads shifted.
        dest.writeInt(position);
        dest.writeString(id);
        dest.writeString(albumName);
        dest.writeString(artistName);
        dest.writeString(cover);
        dest.writeByte((byte) (freeDownload ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getAlbumName() { return albumName; }

    public void setAlbumName(String albumName) { this.albumName = albumName; }

    public String getArtistName() { return artistName; }

    public void setArtistName(String artistName) { this.artistName = artistName; }

    public String getCover() { return cover; }

    public void setCover(String cover) { this.cover = cover; }

    public boolean getDownloadFlag() { return freeDownload; }

    public void setFreeDownloadFlag(boolean freeDownload) { this.freeDownload = freeDownload; }
}
