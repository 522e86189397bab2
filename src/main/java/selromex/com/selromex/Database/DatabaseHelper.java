/*
 * Converts lists of Room rows from each table into Song, Album and Playlist lists, one object per
 * row and in the same order, without touching the database itself. Callers read rows through a DAO
 * on a worker thread, pass the list here, and hand the result to an adapter.
 */
package selromex.com.selromex.Database;

import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Room rows into the models the screens use, keeping the row order. Songs get their index
 * as position; downloaded songs are flagged as downloadable.
 */
public class DatabaseHelper {

    /**
     * With rows from getDownloadsNewToOld, index 0 is the newest download; three rows give
     * positions 0, 1 and 2, and an empty list gives an empty result.
     */
    public ArrayList<Song> downlaodsTableToSongs(List<DownloadsTable> rows) {
        ArrayList<Song> songs = new ArrayList<Song>();
        for (int i = 0; i < rows.size(); i++) {
            DownloadsTable row = rows.get(i);
            songs.add(new Song(i, row.getId(), row.getTitle(), row.getArtist(), row.getUrl(), row.getCover(), true));
        }
        return songs;
    }

    /**
     * Rows come from getSongsByAlbumId in uid order, so the positions follow the order in which
     * the album's tracks were saved.
     */
    public ArrayList<Song> albumDownloadSongsTableToSongs(List<AlbumDownloadSongsTable> rows) {
        ArrayList<Song> songs = new ArrayList<Song>();
        for (int i = 0; i < rows.size(); i++) {
            AlbumDownloadSongsTable row = rows.get(i);
            songs.add(new Song(i, row.getId(), row.getTitle(), row.getArtist(), row.getUrl(), row.getCover(), true));
        }
        return songs;
    }

    /**
     * Albums also take their list index, unlike the two playlist converters, which pass none.
     */
    public ArrayList<Album> albumDownloadsTableToAlbums(List<AlbumDownloadsTable> rows) {
        ArrayList<Album> albums = new ArrayList<Album>();
        for (int i = 0; i < rows.size(); i++) {
            AlbumDownloadsTable row = rows.get(i);
            albums.add(new Album(i, row.getId(), row.getTitle(), row.getArtist(), row.getCover(), true));
        }
        return albums;
    }

    public ArrayList<Song> playlistDownloadSongsTableToSongs(List<PlaylistDownloadSongsTable> rows) {
        ArrayList<Song> songs = new ArrayList<Song>();
        for (int i = 0; i < rows.size(); i++) {
            PlaylistDownloadSongsTable row = rows.get(i);
            songs.add(new Song(i, row.getId(), row.getTitle(), row.getArtist(), row.getUrl(), row.getCover(), true));
        }
        return songs;
    }

    /**
     * The song count is passed on as the string stored in the row.
     */
    public ArrayList<Playlist> playlistDownloadsTableToPlaylists(List<PlaylistDownloadsTable> rows) {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        for (PlaylistDownloadsTable row : rows) {
            playlists.add(new Playlist(row.getId(), row.getTitle(), row.getCover(), row.getSongCount()));
        }
        return playlists;
    }

    /**
     * Passes each row's stored download flag instead of true; with rows from
     * getALLNewestPlayHistory, position 0 is the most recent play.
     */
    public ArrayList<Song> playHistoryTableToSongs(List<PlayHistoryTable> rows) {
        ArrayList<Song> songs = new ArrayList<Song>();
        for (int i = 0; i < rows.size(); i++) {
            PlayHistoryTable row = rows.get(i);
            songs.add(new Song(i, row.getId(), row.getTitle(), row.getArtist(), row.getUrl(), row.getCover(), row.getDownloadFlag()));
        }
        return songs;
    }

    /**
     * Maps the playlistId, name, cover and count columns; the playlists keep the name order that
     * getAllUserPlaylists returns.
     */
    public ArrayList<Playlist> userPlaylistsTableToPlaylists(List<UserPlaylistsTable> rows) {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        for (UserPlaylistsTable row : rows) {
            playlists.add(new Playlist(row.getPlaylistId(), row.getPlaylistName(), row.getPlaylistCover(), row.getPlaylistSongCount()));
        }
        return playlists;
    }
}
