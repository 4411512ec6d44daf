package app.model;

import java.io.Serializable;

/**
 * The music count is text, and all fields stay null until they are set.
 */
public class Album implements Serializable {
    @i.c.e.b0.b("id")
    public String albumId;
    @i.c.e.b0.b("name")
    public String name;
    @i.c.e.b0.b("image")
    public String image;
    @i.c.e.b0.b("total_musics")
    public String totalMusics;
}
