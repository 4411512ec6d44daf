/*
 * Holds the generic type List<Song> that MusicLoadTask hands to Gson when it parses the /music
 * response.
 */
package app.net.task;

import app.model.Song;

import com.google.gson.reflect.TypeToken;

import java.util.List;

@SuppressWarnings("AnonymousInnerClassMayBeStatic")
public class MusicListTypeToken extends TypeToken<List<Song>> {
    public MusicListTypeToken(MusicLoadTask task) {}
}
