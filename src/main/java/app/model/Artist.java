package app.model;

import java.io.Serializable;

/**
 * The album count is text, and all fields stay null until they are set.
 */
public class Artist implements Serializable {
    @i.c.e.b0.b("id")
    public String artistId;
    @i.c.e.b0.b("name")
    public String name;
    @i.c.e.b0.b("image")
    public String image;
    @i.c.e.b0.b("total_albums")
    public String totalAlbums;


}
