/*
 * Playlist record that Gson fills from id, name, display_name, description, image and
 * total_musics, all kept as Strings and Java-serializable.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Playlist implements Serializable {

    @SerializedName("id")
    public String playlistId;
    @SerializedName("name")
    public String name;
    @SerializedName("display_name")
    public String displayName;
    @SerializedName("description")
    public String description;
    @SerializedName("image")
    public String image;
    @SerializedName("total_musics")
    public String totalMusics;

}
