/*
 * Six list kinds that a Parameters object carries in its type field.
 */
package app.model;

public enum ListType {
    LIST_MUSIC,
    SEARCH_MUSIC,
    ALBUM,
    SINGER,
    CATEGORY,
    SORT
}
