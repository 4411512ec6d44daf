/*
 * Serializable holder for the values of a list request; toString reports the page through getPage
 * and prints an empty image as null.
 */
package app.model;

import java.io.Serializable;

public class Parameters implements Serializable {
    public String query;
    public int page;
    public String name;
    public String image;
    public ListType type;
    public String totalMusics;

    @Override
    public String toString() {
        return "Parameters(query=" + query + ", page=" + getPage() + ", name=" + name + ", image=" + ((image != null && image.isEmpty()) ? null : image) + ", type=" + type + ", totalMusics=" + totalMusics + ")";
    }

    /**
     * A page of 0, the int default when the field is never set, reads as 1; other values, negative
     * ones included, pass through unchanged.
     */
    public int getPage() {
        if (page == 0) {
            return 1;
        }
        return page;
    }
}
