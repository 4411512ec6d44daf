/*
 * Captures the generic type List<Category> so Gson can turn AlbumLoadTask's JSON array into
 * categories.
 */
package app.net.task;

import app.model.Category;

import com.google.gson.reflect.TypeToken;

import java.util.List;

@SuppressWarnings("AnonymousInnerClassMayBeStatic")
public class AlbumListTypeToken extends TypeToken<List<Category>> {
    public AlbumListTypeToken(AlbumLoadTask task) {}
}
