/*
 * Song record that Gson fills from the annotated keys and that also serves as a download task:
 * getId returns songId and getUrl returns fileUrl. Builder copies a song and rebuilds it.
 * toBuilder hands fileUrl over as playUrl, and build passes playUrl back to the constructor as
 * fileUrl. getCover and getThumbnail both choose between albumImage and singerImage, but with
 * opposite precedence, and each stores its choice in cover or thumbnail.
 */
package app.model;

import android.graphics.Bitmap;

import com.download.library.DownloadTask;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Fields from downloaded onward carry no annotation and are set only in code. image is transient,
 * so neither Gson nor serialization reaches into the Bitmap.
 */
public class Song extends DownloadTask implements Serializable {
    /**
     * The only int id in the record; a song parsed without an id keeps 0, and getId reports that
     * 0.
     */
    @SerializedName("id")
    public int songId;
    @SerializedName("album_id")
    public String albumId;
    @SerializedName("title")
    public String title;
    @SerializedName("album")
    public String album;
    @SerializedName("singer")
    public String singer;
    @SerializedName("file_url")
    public String fileUrl;
    @SerializedName("view")
    public String views;
    @SerializedName("download")
    public String downloads;
    @SerializedName("duration")
    public String duration;
    @SerializedName("size")
    public String size;
    @SerializedName("album_image")
    public String albumImage;
    @SerializedName("singer_image")
    public String singerImage;
    public boolean downloaded;
    public boolean favorited;
    public String description;
    public transient Bitmap image;
    public boolean selected;
    public String playlistId;
    public String cover;
    public String thumbnail;


    /**
     * String concatenation turns a null part into "null", so a song with no album prints "null -
     * singer".
     */
    public String albumAndSinger() {
        return album + " - " + singer;
    }

    /**
     * Copies only fields declared here, and fileUrl goes into playUrl. State from DownloadTask, such
     * as file and md5, is not carried to the built Song.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.songId = songId;
        builder.albumId = albumId;
        builder.title = title;
        builder.album = album;
        builder.singer = singer;
        // The builder calls the URL playUrl, and build passes it back as fileUrl, so a
        // toBuilder().build() round trip keeps the URL.
        builder.playUrl = fileUrl;
        builder.views = views;
        builder.downloads = downloads;
        builder.duration = duration;
        builder.size = size;
        builder.albumImage = albumImage;
        builder.singerImage = singerImage;
        builder.downloaded = downloaded;
        builder.favorited = favorited;

        builder.description = description;
        // Only the Bitmap reference is copied, so the song and the builder share one image object.
        builder.image = image;
        builder.selected = selected;
        builder.playlistId = playlistId;
        builder.thumbnail = thumbnail;
        builder.cover = cover;

        return builder;
    }

    /**
     * singerImage is checked last, so it wins when both are set. Example: album "a.jpg" and singer
     * "s.jpg" give "s.jpg". When both are null, the cover stored earlier comes back unchanged.
     * Reading this getter also overwrites the cover field.
     */
    public String getCover() {
        if (albumImage != null) cover = albumImage;
        if (singerImage != null) cover = singerImage;
        return cover;
    }

    /**
     * Precedence is the reverse of getCover, so albumImage wins. The same song gives "a.jpg" here
     * and "s.jpg" as its cover, and the thumbnail field is overwritten in the same way.
     */
    public String getThumbnail() {
        if (singerImage != null) thumbnail = singerImage;
        if (albumImage != null) thumbnail = albumImage;
        return thumbnail;
    }


    /**
     * Leaves every field at its default: null, false or 0.
     */
    public Song() {
    }

    /**
     * Positional constructor whose argument order has to match the one in Builder.build. Note that
     * thumbnail comes before cover.
     */
    public Song(int songId, String albumId, String title, String album, String singer, String fileUrl, String views, String downloads, String duration, String size, String albumImage, String singerImage, boolean downloaded, boolean favorited, String description, Bitmap image, boolean selected, String playlistId, String thumbnail, String cover) {
        this.songId = songId;
        this.albumId = albumId;
        this.title = title;
        this.album = album;
        this.singer = singer;
        this.fileUrl = fileUrl;
        this.views = views;
        this.downloads = downloads;
        this.duration = duration;
        this.size = size;
        this.albumImage = albumImage;
        this.singerImage = singerImage;
        this.downloaded = downloaded;
        this.favorited = favorited;

        this.description = description;
        this.image = image;
        this.selected = selected;
        this.playlistId = playlistId;
        this.thumbnail = thumbnail;
        this.cover = cover;

    }

    @Override
    public int getId() {
        return songId;
    }

    /**
     * The song is downloaded from fileUrl.
     */
    @Override
    public String getUrl() {
        return fileUrl;
    }

    @Override
    public String toString() {
        // Leaves out favorited, thumbnail and cover, and prints file and md5 from the superclass.
        return "ItemSong{" +
                "id='" + songId + '\'' +
                ", albumId='" + albumId + '\'' +
                ", title='" + title + '\'' +
                ", album='" + album + '\'' +
                ", singer='" + singer + '\'' +
                ", url='" + fileUrl + '\'' +
                ", views='" + views + '\'' +
                ", downloads='" + downloads + '\'' +
                ", duration='" + duration + '\'' +
                ", size='" + size + '\'' +
                ", albumImage='" + albumImage + '\'' +
                ", singerImage='" + singerImage + '\'' +
                ", downloaded=" + downloaded +
                ", description='" + description + '\'' +
                ", image=" + image +
                ", isSelected=" + selected +
                ", playlistId='" + playlistId + '\'' +
                ", file='" + file + '\'' +
                ", md5File='" + md5 + '\'' +
                '}';
    }

    /**
     * Mutable holder with public fields: set the ones needed, then call build. Unset fields reach
     * the Song as null, false or 0.
     */
    public static class Builder {
        public int songId;
        public String albumId;
        public String title;
        public String album;
        public String singer;
        public String playUrl;
        public String views;
        public String downloads;
        public String duration;
        public String size;
        public String albumImage;
        public String singerImage;
        public boolean downloaded;
        public boolean favorited;
        public String description;
        public Bitmap image;
        public boolean selected;
        public String playlistId;
        public String thumbnail;
        public String cover;

        public Builder() {
        }

        /**
         * Each call creates a new Song, so one builder can produce several songs that share only
         * their references to strings and the Bitmap.
         */
        public Song build() {
            return new Song(this.songId, this.albumId, this.title, this.album, this.singer, this.playUrl, this.views, this.downloads, this.duration, this.size, this.albumImage, this.singerImage, this.downloaded, this.favorited, this.description, this.image, this.selected, this.playlistId, this.thumbnail, this.cover);
        }

        @Override
        public String toString() {
            return "ItemSong.ItemSongBuilder(id=" + this.songId + ", albumId=" + this.albumId + ", title=" + this.title + ", album=" + this.album + ", singer=" + this.singer + ", playUrl=" + this.playUrl + ", views=" + this.views + ", downloads=" + this.downloads + ", duration=" + this.duration + ", size=" + this.size + ", albumImage=" + this.albumImage + ", singerImage=" + this.singerImage + ", downloaded=" + this.downloaded + ", favorited=" + this.favorited + ", description=" + this.description + ", image=" + this.image + ", selected=" + this.selected + ", playlistId=" + this.playlistId + ", thumbnail=" + this.thumbnail + ", cover=" + this.cover + ")";
        }
    }

}
