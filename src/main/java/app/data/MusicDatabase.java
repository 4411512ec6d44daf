/*
 * Stores the app's playlists, playlist songs, favorites, downloads and recently played songs in a
 * local SQLite database whose tables are built from the column-name fields and CREATE statements
 * at the top. One shared instance comes from getInstance; its constructor opens the writable
 * database once and keeps it in database for every later query. Each reader runs a query over a
 * column projection, walks the cursor row by row into SearchFilter or Song objects, and closes it.
 * The song tables share one column layout, and playlist_song adds pid to tie a row to a playlist's
 * id.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.SearchFilter;
import app.model.Song;

import java.util.ArrayList;
import java.util.Collections;

public class MusicDatabase extends SQLiteOpenHelper {

    public static final String TAG = MusicDatabase.class.getSimpleName();
    /**
     * playlistIdColumn and songIdColumn both hold "id", the autoincrement row key, while sid holds
     * the song's own id; several queries below spell "id", "sid" and "name" as literals, so these
     * values and those strings must match.
     */
    public static String playlistIdColumn = "id";
    public static String playlistNameColumn = "name";
    public static String songIdColumn = "id";
    public static String songSidColumn = "sid";
    public static String songPidColumn = "pid";
    public static String albumIdColumn = "album_id";
    public static String albumColumn = "album";
    public static String titleColumn = "title";
    public static String singerColumn = "singer";
    public static String urlColumn = "url";
    public static String durationColumn = "duration";
    public static String thumbnailColumn = "thumbnail_image";
    public static String coverColumn = "cover_image";
    public static String sizeColumn = "size";
    public static String viewsColumn = "views";
    public static String downloadsColumn = "downloads";
    public static String descColumn = "desc";

    /**
     * Playlist table: an autoincrement id plus a name, with no unique constraint, so duplicate
     * names are stored as separate playlists.
     */
    public static final String CREATE_PLAYLIST_TABLE = new StringBuilder("CREATE TABLE IF NOT EXISTS playlist(").append(playlistIdColumn).append(" integer PRIMARY KEY AUTOINCREMENT, ")
            .append(playlistNameColumn).append(" TEXT);")
            .toString();

    /**
     * Each row is a full copy of a song's metadata plus pid, the owning playlist's id kept as
     * TEXT, so one song in two playlists gives two rows.
     */
    public static final String CREATE_PLAYLIST_SONG_TABLE = new StringBuilder("CREATE TABLE IF NOT EXISTS playlist_song(").append(songIdColumn).append(" integer PRIMARY KEY AUTOINCREMENT,")
            .append(songSidColumn).append(" TEXT,")
            .append(songPidColumn).append(" TEXT,")
            .append(albumIdColumn).append(" TEXT,")
            .append(titleColumn).append(" TEXT,")
            .append(albumColumn).append(" TEXT,")
            .append(singerColumn).append(" TEXT,")
            .append(urlColumn).append(" TEXT,")
            .append(thumbnailColumn).append(" TEXT,")
            .append(coverColumn).append(" TEXT,")
            .append(sizeColumn).append(" TEXT,")
            .append(durationColumn).append(" TEXT,")
            .append(viewsColumn).append(" TEXT,")
            .append(downloadsColumn).append(" TEXT,")
            .append(descColumn).append(" TEXT);")
            .toString();

    /**
     * Recent, favorites and download tables use the same columns as playlist_song minus pid;
     * lookups go by column name, so the differing column order in download has no effect.
     */
    public static final String CREATE_RECENT_TABLE = new StringBuilder("CREATE TABLE IF NOT EXISTS recent(").append(songIdColumn).append(" integer PRIMARY KEY AUTOINCREMENT,")
            .append(songSidColumn).append(" TEXT,")
            .append(albumIdColumn).append(" TEXT,")
            .append(titleColumn).append(" TEXT,")
            .append(albumColumn).append(" TEXT,")
            .append(singerColumn).append(" TEXT,")
            .append(urlColumn).append(" TEXT,")
            .append(thumbnailColumn).append(" TEXT,")
            .append(coverColumn).append(" TEXT,")
            .append(sizeColumn).append(" TEXT,")
            .append(durationColumn).append(" TEXT,")
            .append(viewsColumn).append(" TEXT,")
            .append(downloadsColumn).append(" TEXT,")
            .append(descColumn).append(" TEXT);")
            .toString();

    public static final String CREATE_FAVORITES_TABLE = new StringBuilder("CREATE TABLE IF NOT EXISTS favorites(").append(songIdColumn).append(" integer PRIMARY KEY AUTOINCREMENT,")
            .append(songSidColumn).append(" TEXT,")
            .append(albumIdColumn).append(" TEXT,")
            .append(titleColumn).append(" TEXT,")
            .append(albumColumn).append(" TEXT,")
            .append(singerColumn).append(" TEXT,")
            .append(urlColumn).append(" TEXT,")
            .append(thumbnailColumn).append(" TEXT,")
            .append(coverColumn).append(" TEXT,")
            .append(sizeColumn).append(" TEXT,")
            .append(durationColumn).append(" TEXT,")
            .append(viewsColumn).append(" TEXT,")
            .append(downloadsColumn).append(" TEXT,")
            .append(descColumn).append(" TEXT);")
            .toString();

    public static final String CREATE_DOWNLOAD_TABLE = new StringBuilder("CREATE TABLE IF NOT EXISTS download(").append(songIdColumn).append(" integer PRIMARY KEY AUTOINCREMENT,")
            .append(songSidColumn).append(" TEXT,")
            .append(albumIdColumn).append(" TEXT,")
            .append(titleColumn).append(" TEXT,")
            .append(albumColumn).append(" TEXT,")
            .append(singerColumn).append(" TEXT,")
            .append(urlColumn).append(" TEXT,")
            .append(thumbnailColumn).append(" TEXT,")
            .append(coverColumn).append(" TEXT,")
            .append(durationColumn).append(" TEXT,")
            .append(sizeColumn).append(" TEXT,")
            .append(viewsColumn).append(" TEXT,")
            .append(downloadsColumn).append(" TEXT,")
            .append(descColumn).append(" TEXT);")
            .toString();

    /**
     * Set on the first getInstance call and reused after that.
     */
    public static MusicDatabase instance;
    public String[] songColumns = {songIdColumn, songSidColumn, albumIdColumn, titleColumn, albumColumn, singerColumn, urlColumn, thumbnailColumn, coverColumn, durationColumn, sizeColumn, viewsColumn, downloadsColumn, descColumn};
    public String[] playlistSongColumns = {songIdColumn, songSidColumn, songPidColumn, albumIdColumn, titleColumn, albumColumn, singerColumn, urlColumn, thumbnailColumn, coverColumn, durationColumn, sizeColumn, viewsColumn, downloadsColumn, descColumn};
    public String[] downloadColumns = {songIdColumn, songSidColumn, albumIdColumn, titleColumn, albumColumn, singerColumn, urlColumn, durationColumn, thumbnailColumn, coverColumn, sizeColumn, viewsColumn, downloadsColumn, descColumn};
    public String[] playlistColumns = {playlistIdColumn, playlistNameColumn};
    /**
     * Opened once in the constructor and used by every method for the life of the object.
     */
    public SQLiteDatabase database;

    public MusicDatabase(Context context) {
        // Raising AppState.databaseVersion runs onUpgrade, which drops every table and the user's
        // data with it.
        super(context, AppState.databaseName, null, AppState.databaseVersion);
        // The first open of a missing or older database file runs onCreate or onUpgrade here, so
        // constructing this object performs disk I/O.
        this.database = getWritableDatabase();
    }

    /**
     * Stores the application context rather than the caller's, so the long-lived instance does not
     * hold on to an Activity.
     */
    public static MusicDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MusicDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns playlists sorted by name, each with four images from getPlaylistThumbnails, which
     * costs one extra query per playlist; on any exception the trace is printed and the playlists
     * read so far are returned.
     */
    public ArrayList<SearchFilter> getPlaylists() {
        ArrayList<SearchFilter> playlists = new ArrayList<>();
        try {
            Cursor cursor = this.database.query("playlist", this.playlistColumns, null, null, null, null, "name ASC");
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // The id is read as a string because pid in playlist_song is TEXT and is
                    // matched against it.
                    String id = cursor.getString(cursor.getColumnIndex(playlistIdColumn));
                    String name = cursor.getString(cursor.getColumnIndex(playlistNameColumn));
                    ArrayList<String> playlistThumbnails = getPlaylistThumbnails(id);
                    playlists.add(new SearchFilter(id, name, playlistThumbnails));
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playlists;
    }

    /**
     * Inserts without checking for an existing name and returns the whole refreshed playlist list
     * rather than just the new entry.
     */
    public ArrayList<SearchFilter> createPlaylist(String name) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(playlistNameColumn, name);
        this.database.insert("playlist", null, contentValues);
        return getPlaylists();
    }

    /**
     * Queries with an empty orderBy, so the order of a playlist's rows is whatever SQLite returns;
     * a playlist with no songs gets four "1" entries in place of images.
     */
    public ArrayList<String> getPlaylistThumbnails(String playlistId) {
        ArrayList<String> thumbnails = new ArrayList<>();
        Cursor cursor = this.database.query("playlist_song", new String[]{thumbnailColumn, coverColumn}, songPidColumn + "=?", new String[]{String.valueOf(playlistId)}, null, null, "");
        if (cursor == null || cursor.getCount() <= 0) {
            thumbnails.add("1");
            thumbnails.add("1");
            thumbnails.add("1");
            thumbnails.add("1");
        } else {
            cursor.moveToFirst();
            // Always collects four images; when the rows run out, the first row's cover
            // is added and reading restarts from the first row.
            for (int i = 0; i < 4; i++) {
                try {
                    thumbnails.add(cursor.getString(cursor.getColumnIndex(thumbnailColumn)));
                    cursor.moveToNext();
                } catch (Exception e) {
                    cursor.moveToFirst();
                    thumbnails.add(cursor.getString(cursor.getColumnIndex(coverColumn)));
                }
            }
            Collections.reverse(thumbnails);
        }
        if (cursor != null) {
            cursor.close();
        }
        return thumbnails;
    }

    /**
     * The condition has no pid, so the song is removed from every playlist that holds it; the id
     * is concatenated into the clause rather than bound.
     */
    public void removeSong(int songId) {
        this.database.delete("playlist_song", "sid=" + songId, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_DOWNLOAD_TABLE);
            db.execSQL(CREATE_FAVORITES_TABLE);
            db.execSQL(CREATE_PLAYLIST_TABLE);
            db.execSQL(CREATE_PLAYLIST_SONG_TABLE);
            db.execSQL(CREATE_RECENT_TABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropped for any version increase, whatever oldVersion was; the tables have no foreign
        // keys, so the drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS download");
        db.execSQL("DROP TABLE IF EXISTS favorites");
        db.execSQL("DROP TABLE IF EXISTS playlist");
        db.execSQL("DROP TABLE IF EXISTS playlist_song");
        db.execSQL("DROP TABLE IF EXISTS recent");
        onCreate(db);
    }

    /**
     * Fetches full rows only to count them; the result is never null, and a song counts as
     * favorite if any row has its sid.
     */
    public Boolean isFavorite(int songId) {
        Cursor cursor = this.database.query("favorites", this.songColumns, "sid=" + songId, null, null, null, null);
        Boolean favorite = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return favorite;
    }

    /**
     * No orderBy is passed, so favorites come back in SQLite's default order; an exception is
     * printed and the songs read so far are returned.
     */
    public ArrayList<Song> getFavorites() {
        ArrayList<Song> songs = new ArrayList<>();
        try {
            Cursor cursor = this.database.query("favorites", this.songColumns, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // sid is stored as TEXT but read as an int, so it must hold a numeric song id.
                    int songId = cursor.getInt(cursor.getColumnIndex(songSidColumn));
                    // Titles are stored with apostrophes as %27 and decoded here; a null title
                    // throws and ends the loop through the catch.
                    String title = cursor.getString(cursor.getColumnIndex(titleColumn)).replace("%27", "'");
                    String album = cursor.getString(cursor.getColumnIndex(albumColumn));
                    String singer = cursor.getString(cursor.getColumnIndex(singerColumn));
                    String albumId = cursor.getString(cursor.getColumnIndex(albumIdColumn));
                    String url = cursor.getString(cursor.getColumnIndex(urlColumn));
                    String thumbnail = cursor.getString(cursor.getColumnIndex(thumbnailColumn));
                    String cover = cursor.getString(cursor.getColumnIndex(coverColumn));
                    String description = cursor.getString(cursor.getColumnIndex(descColumn));
                    String duration = cursor.getString(cursor.getColumnIndex(durationColumn));
                    String size = cursor.getString(cursor.getColumnIndex(sizeColumn));
                    String views = cursor.getString(cursor.getColumnIndex(viewsColumn));
                    String downloads = cursor.getString(cursor.getColumnIndex(downloadsColumn));
                    Song song = new Song();
                    song.songId = songId;
                    song.albumId = albumId;
                    song.title = title;
                    song.album = album;
                    song.singer = singer;
                    song.fileUrl = url;
                    song.thumbnail = thumbnail;
                    song.cover = cover;
                    song.duration = duration;
                    song.size = size;
                    song.downloads = downloads;
                    song.views = views;
                    // Every row comes from the favorites table, so the flag is set without a
                    // lookup.
                    song.favorited = true;
                    song.description = description;
                    songs.add(song);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songs;
    }

    /**
     * Returns downloads newest first by row id; unlike the other readers it returns null on any
     * exception, so callers must check for null.
     */
    public ArrayList<Song> getDownloads() {
        try {
            ArrayList<Song> songs = new ArrayList<>();
            Cursor cursor = this.database.query("download", this.downloadColumns, null, null, null, null, "id DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    int songId = cursor.getInt(cursor.getColumnIndex(songSidColumn));
                    String albumId = cursor.getString(cursor.getColumnIndex(albumIdColumn));
                    String album = cursor.getString(cursor.getColumnIndex(albumColumn));
                    String singer = cursor.getString(cursor.getColumnIndex(singerColumn));
                    String title = cursor.getString(cursor.getColumnIndex(titleColumn)).replace("%27", "'");
                    String thumbnail = cursor.getString(cursor.getColumnIndex(thumbnailColumn));
                    String cover = cursor.getString(cursor.getColumnIndex(coverColumn));
                    String description = cursor.getString(cursor.getColumnIndex(descColumn));
                    String duration = cursor.getString(cursor.getColumnIndex(durationColumn));
                    String size = cursor.getString(cursor.getColumnIndex(sizeColumn));
                    String views = cursor.getString(cursor.getColumnIndex(viewsColumn));
                    String downloads = cursor.getString(cursor.getColumnIndex(downloadsColumn));
                    String url = cursor.getString(cursor.getColumnIndex(urlColumn));
                    Song song = new Song();
                    song.songId = songId;
                    song.title = title;
                    song.albumId = albumId;
                    song.album = album;
                    song.singer = singer;
                    // The stored url is the downloaded file's local path.
                    song.fileUrl = url;
                    song.thumbnail = thumbnail;
                    song.cover = cover;
                    song.duration = duration;
                    song.views = views;
                    song.size = size;
                    song.downloads = downloads;
                    // Rows exist only for downloaded songs, so the flag is set unconditionally.
                    song.downloaded = true;
                    song.description = description;
                    songs.add(song);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return songs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns recently played songs newest first by row id; there is no try/catch here, so a query
     * or read error propagates to the caller.
     */
    public ArrayList<Song> getRecentSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = this.database.query("recent", this.songColumns, null, null, null, null, "id DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                int songId = cursor.getInt(cursor.getColumnIndex(songSidColumn));
                String albumId = cursor.getString(cursor.getColumnIndex(albumIdColumn));
                String album = cursor.getString(cursor.getColumnIndex(albumColumn));
                String singer = cursor.getString(cursor.getColumnIndex(singerColumn));
                // A null title throws here and leaves the cursor unclosed, since nothing catches
                // it.
                String title = cursor.getString(cursor.getColumnIndex(titleColumn)).replace("%27", "'");
                String thumbnail = cursor.getString(cursor.getColumnIndex(thumbnailColumn));
                String cover = cursor.getString(cursor.getColumnIndex(coverColumn));
                String description = cursor.getString(cursor.getColumnIndex(descColumn));
                String duration = cursor.getString(cursor.getColumnIndex(durationColumn));
                String url = cursor.getString(cursor.getColumnIndex(urlColumn));
                String size = cursor.getString(cursor.getColumnIndex(sizeColumn));
                String views = cursor.getString(cursor.getColumnIndex(viewsColumn));
                String downloads = cursor.getString(cursor.getColumnIndex(downloadsColumn));
                // favorited and downloaded are not set, so these songs keep whatever defaults Song
                // gives them.
                Song song = new Song();
                song.songId = songId;
                song.albumId = albumId;
                song.title = title;
                song.singer = singer;
                song.album = album;
                song.fileUrl = url;
                song.thumbnail = thumbnail;
                song.cover = cover;
                song.size = size;
                song.duration = duration;
                song.description = description;
                song.downloads = downloads;
                song.views = views;
                songs.add(song);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return songs;
    }
}
