/*
 * Artist record that Gson fills from the keys id, name, image and total_albums; the album count is
 * kept as a String.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Artist implements Serializable {
    @SerializedName("id")
    public String artistId;
    @SerializedName("name")
    public String name;
    @SerializedName("image")
    public String image;
    @SerializedName("total_albums")
    public String totalAlbums;


}
