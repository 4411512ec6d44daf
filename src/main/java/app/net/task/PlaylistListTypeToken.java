/*
 * Carries the generic type List<Artist> so PlaylistLoadTask's Gson call yields a list of Artist
 * objects.
 */
package app.net.task;

import app.model.Artist;

import com.google.gson.reflect.TypeToken;

import java.util.List;

@SuppressWarnings("AnonymousInnerClassMayBeStatic")
public class PlaylistListTypeToken extends TypeToken<List<Artist>> {
    public PlaylistListTypeToken(PlaylistLoadTask task) {}
}
