package app.model;

import java.io.Serializable;

/**
 * There is no constructor besides the default one, so every field stays null until it is set. The
 * count is text.
 */
public class Playlist implements Serializable {

    @i.c.e.b0.b("id")
    public String playlistId;
    @i.c.e.b0.b("name")
    public String name;
    @i.c.e.b0.b("display_name")
    public String displayName;
    @i.c.e.b0.b("description")
    public String description;
    @i.c.e.b0.b("image")
    public String image;
    @i.c.e.b0.b("total_musics")
    public String totalMusics;

}
