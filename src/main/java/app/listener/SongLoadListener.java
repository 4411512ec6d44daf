/*
 * Callback for a song load, with a start notice and a result that carries an error string and a
 * list of songs.
 */
package app.listener;

import app.model.Song;

import java.util.List;

public interface SongLoadListener {
    void onStart();

    void onLoaded(String error, List<Song> songs);
}
