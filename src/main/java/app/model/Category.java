package app.model;

import java.io.Serializable;

/**
 * Serializable; every field is a String and starts as null with the empty constructor.
 */
public class Category implements Serializable {
    @i.c.e.b0.b("id")
    public String categoryId;
    @i.c.e.b0.b("name")
    public String categoryName;
    @i.c.e.b0.b("image")
    public String categoryImage;
    /**
     * The count is held as text, so parse it before doing any arithmetic.
     */
    @i.c.e.b0.b("total_musics")
    public String totalMusics;

    public Category() {
    }

    public Category(String categoryId, String categoryName, String categoryImage, String totalMusics) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryImage = categoryImage;
        this.totalMusics = totalMusics;
    }
}
