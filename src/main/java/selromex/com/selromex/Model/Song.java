/*
 * Holds one track's id, display text, file or stream location and download flag, plus the history
 * fields arrayIndex and time, and passes it between screens as a Parcelable. The three public
 * constructors that take arguments chain into the seven-argument one. writeToParcel and the Parcel
 * constructor move all nine fields in one fixed order.
 */
package selromex.com.selromex.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track. url and cover are remote URLs, or absolute local paths for downloaded files;
 * artist is display text already joined; downloadFlag means free to download.
 */
public class Song implements Parcelable {
    private int position;
    private String id = "", title = "", artist = "", url = "", cover = "";
    private boolean downloadFlag;
    /**
     * Only the play-history constructor sets these; the other constructors leave both at 0.
     */
    private long arrayIndex, time;

    public Song() {
    }

    public Song(String id, String title, String artist, String url, String cover, boolean downloadFlag) {
        // Position is set to 0 for songs built without one.
        this(0, id, title, artist, url, cover, downloadFlag);
    }

    public Song(int position, String id, String title, String artist, String url, String cover, boolean downloadFlag) {
        this.position = position;
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.url = url;
        this.cover = cover;
        this.downloadFlag = downloadFlag;
    }

    // Play-history row: colId is the table's _id.
    public Song(int colId, String id, String title, String artist, String url, String cover, long arrayIndex, long time, boolean downloadFlag) {
        // The table's _id lands in position, which getColId later returns.
        this(colId, id, title, artist, url, cover, downloadFlag);
        this.arrayIndex = arrayIndex;
        this.time = time;
    }

    /**
     * Field order here must mirror writeToParcel: one int, five strings, one byte, then two longs.
     */
    protected Song(Parcel in) {
        position = in.readInt();
        id = in.readString();
        title = in.readString();
        artist = in.readString();
        url = in.readString();
        cover = in.readString();
        downloadFlag = in.readByte() != 0;
        arrayIndex = in.readLong();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(url);
        dest.writeString(cover);
        // The boolean is stored as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (downloadFlag ? 1 : 0));
        dest.writeLong(arrayIndex);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public String getId() { return id; }

    public String getTitle() { return title; }

    public void settTitle(String title) { this.title = title; }

    public String getArtist() { return artist; }

    public void setArtist(String artist) { this.artist = artist; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getCover() { return cover; }

    public void setCover(String cover) { this.cover = cover; }

    public boolean getDownloadFlag() { return downloadFlag; }

    public long getSongArrayIndex() { return arrayIndex; }

    /**
     * Returns position widened to long, so for history rows this is the colId passed in.
     */
    public long getColId() { return position; }
}
