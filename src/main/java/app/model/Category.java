/*
 * Category record that Gson fills from id, name, image and total_musics, or that code builds with
 * the four-argument constructor. The music count stays a String.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Category implements Serializable {
    @SerializedName("id")
    public String categoryId;
    @SerializedName("name")
    public String categoryName;
    @SerializedName("image")
    public String categoryImage;
    @SerializedName("total_musics")
    public String totalMusics;

    /**
     * Leaves all four fields null so they can be set later.
     */
    public Category() {
    }

    public Category(String categoryId, String categoryName, String categoryImage, String totalMusics) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryImage = categoryImage;
        this.totalMusics = totalMusics;
    }
}
