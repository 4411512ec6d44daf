/*
 * Filter descriptor made of a key, a display label and its values. The empty constructor leaves
 * all three null.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class SearchFilter implements Serializable {
    public String key;
    public String label;
    public List<String> values;

    public SearchFilter() {
    }

    public SearchFilter(String key, String label, List<String> values) {
        this.key = key;
        this.label = label;
        this.values = values;
    }
}
