/*
 * Album record that Gson fills from the keys id, name, image and total_musics; the music count is
 * kept as a String.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Album implements Serializable {
    @SerializedName("id")
    public String albumId;
    @SerializedName("name")
    public String name;
    @SerializedName("image")
    public String image;
    @SerializedName("total_musics")
    public String totalMusics;
}
