/*
 * Callback for a category load, with a start notice and a result that carries an error string and
 * a list of categories.
 */
package app.listener;

import app.model.Category;

import java.util.List;

public interface CategoryLoadListener {
    void onStart();

    void onLoaded(String error, List<Category> categories);
}
