/*
 * Supplies the generic type List<Playlist> that CategoryLoadTask passes to Gson when it parses the
 * /category response.
 */
package app.net.task;

import app.model.Playlist;

import com.google.gson.reflect.TypeToken;

import java.util.List;

@SuppressWarnings("AnonymousInnerClassMayBeStatic")
public class CategoryListTypeToken extends TypeToken<List<Playlist>> {
    public CategoryListTypeToken(CategoryLoadTask task) {}
}
