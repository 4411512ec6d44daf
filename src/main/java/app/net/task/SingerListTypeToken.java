/*
 * Carries the generic type List<Album> that SingerLoadTask uses when Gson parses the /singer
 * response.
 */
package app.net.task;

import app.model.Album;

import com.google.gson.reflect.TypeToken;

import java.util.List;

@SuppressWarnings("AnonymousInnerClassMayBeStatic")
public class SingerListTypeToken extends TypeToken<List<Album>> {
    public SingerListTypeToken(SingerLoadTask task) {}
}
