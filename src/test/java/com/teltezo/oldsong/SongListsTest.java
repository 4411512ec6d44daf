package com.teltezo.oldsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.data.AppState;
import app.model.ListType;
import app.model.Parameters;
import app.model.Song;
import app.ui.DashboardFragment;
import app.ui.OnlineSongsFragment;
import app.ui.SongListFragment;

public class SongListsTest extends AppTestBase {

    /** Five tabs; each server tab lists page 1 of its own order; the title follows the tab. */
    @Test
    public void dashboardTabsListTheirOwnOrder() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = dashboard(main).getView().findViewById(R.id.view_pager);
        TabLayout tabs = dashboard(main).getView().findViewById(R.id.tab_layout);
        String[] names = {"New", "Popular", "Most viewed", "Request", "Download"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) assertEquals(names[i], tabs.getTabAt(i).getText().toString());

        String[] keys = {"new", "popular", "most_view", "request"};
        for (int i = 0; i < 4; i++) {
            SongListFragment tab = tab(main, pager, i);
            waitFor(keys[i] + " rows", () -> tab.adapter != null);
            assertEquals(standInPage1(keys[i]), titles(tab.adapter.songs).subList(0, 5));
        }
        assertTrue(tab(main, pager, 4) instanceof OnlineSongsFragment);

        assertEquals("New", main.getSupportActionBar().getTitle());
        tabs.getTabAt(2).select();
        assertEquals("Most viewed", main.getSupportActionBar().getTitle());
        tabs.getTabAt(4).select();
        assertEquals("Download", main.getSupportActionBar().getTitle());
    }

    /** A scroll near the end loads the next page once; an empty page ends the paging. */
    @Test
    public void scrollingLoadsTheNextPageOnceUntilAnEmptyPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongListFragment tab = tab(main, (ViewPager) dashboard(main).getView().findViewById(R.id.view_pager), 3);
        // Page 1 (5 rows) shows 3 of them, which is within the listener's 10-row threshold of the
        // end, so page 2 follows on its own; then the list waits for a scroll.
        waitFor("pages 1 and 2", () -> tab.songs.size() == 10 && !tab.loading);
        settle();
        assertEquals(10, tab.songs.size());

        tab.songList.scrollBy(0, 100_000);
        tab.songList.scrollBy(0, -10);
        tab.songList.scrollBy(0, 10);
        waitFor("page 3", () -> tab.songs.size() > 10 && !tab.loading);
        settle();
        assertEquals(15, tab.songs.size());
        assertEquals(15, tab.songs.stream().map(s -> s.songId).distinct().count());

        // The request list has 18 songs: page 4 holds 3, page 5 is empty and ends the paging.
        tab.songList.scrollBy(0, 100_000);
        waitFor("page 4", () -> tab.songs.size() == 18 && !tab.loading);
        tab.songList.scrollBy(0, 100_000);
        waitFor("the empty page 5", () -> tab.endReached && !tab.loading);
        tab.songList.scrollBy(0, -100);
        tab.songList.scrollBy(0, 100_000);
        settle();
        assertFalse(tab.loading);
        assertEquals(5, tab.request.page);
        assertEquals(18, tab.adapter.getItemCount());
        assertEquals(View.VISIBLE, tab.songList.getVisibility());
        assertEquals(View.GONE, tab.emptyView.getVisibility());
    }

    /** A toolbar search shows the server's matches; closing it brings back the tab's list; a tapped match plays. */
    @Test
    public void toolbarSearchShowsTheServersMatches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongListFragment tab = tab(main, (ViewPager) dashboard(main).getView().findViewById(R.id.view_pager), 0);
        waitFor("the New tab", () -> tab.adapter != null && !tab.loading);
        MenuItem search = main.toolbar.getMenu().findItem(R.id.menu_search_home);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("river", false);
        waitFor("the matches", () -> !tab.loading && tab.adapter.getItemCount() > 0 && tab.adapter.songs.get(0).title.startsWith("River"));
        assertEquals(List.of("River Song 2", "River Song 14", "River Song 26"), titles(tab.adapter.songs));
        // The keyboard's search key submits the same query: the list is loaded again from page 1.
        ((TextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(List.of("River Song 2", "River Song 14", "River Song 26"), titles(tab.adapter.songs));
        assertEquals(titles(tab.adapter.songs), visibleTitles(tab.songList));

        search.collapseActionView();
        waitFor("the tab's list", () -> !tab.loading && tab.adapter.getItemCount() > 0 && !tab.adapter.songs.get(0).title.startsWith("River"));
        assertEquals(standInPage1("new"), titles(tab.adapter.songs).subList(0, 5));
        assertEquals(standInPage1("new").subList(0, 3), visibleTitles(tab.songList));

        // after a row of the tab played, a tapped match (one of the tab's songs) plays that match
        tab.songList.getChildAt(0).findViewById(R.id.item_container).performClick();
        search.expandActionView();
        searchView.setQuery("song 28", false);
        waitFor("the match", () -> !tab.loading && visibleTitles(tab.songList).equals(titles(tab.adapter.songs)) && tab.adapter.getItemCount() == 1);
        tab.songList.getChildAt(0).findViewById(R.id.item_container).performClick();
        assertEquals(tab.adapter.songs.get(0), AppState.playlist.get(AppState.currentIndex));
    }

    /** The song list screen pages through its list; its search box filters the loaded rows; a tap plays its row. */
    @Test
    public void songListScreenPagesAndFilters() {
        // Opened as the albums, artists and categories screens open it: the list's key and title.
        assertEquals(standInSongs(s -> s.get("album_id").equals("1")), pageThrough(openSongList(ListType.ALBUM, "1", "Golden Voices")));
        assertEquals(standInSongs(s -> s.get("singer").equals("Sok Vanna")), pageThrough(openSongList(ListType.SINGER, "Sok Vanna", "Sok Vanna")));
        assertEquals(standInSongs(s -> s.get("category").equals("Folk")), pageThrough(openSongList(ListType.CATEGORY, "Folk", "Folk")));
        Map<String, String> rnb = new LinkedHashMap<>(server.songs.get(0)); // a key with "&" reaches the server whole
        rnb.put("category", "R&B");
        server.songs.add(rnb);
        try {
            assertEquals(List.of("Moon Song 1"), pageThrough(openSongList(ListType.CATEGORY, "R&B", "R&B")));
        } finally {
            server.songs.remove(rnb);
        }

        SongDetailActivity screen = openSongList(ListType.SORT, "new", "New");
        assertEquals("New", screen.getSupportActionBar().getTitle());
        List<String> all = pageThrough(screen);
        assertEquals(36, all.size());
        assertEquals(standInPage1("new"), all.subList(0, 5));
        assertEquals("Moon Song 1", all.get(35));

        Toolbar toolbar = screen.findViewById(R.id.toolbar_detail);
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_search_home);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("moon", true);
        waitFor("the filter", () -> screen.adapter.getItemCount() == 3);
        assertEquals(List.of("Moon Song 25", "Moon Song 13", "Moon Song 1"), titles(screen.adapter.songs));
        assertEquals(titles(screen.adapter.songs), visibleTitles(screen.recyclerView));
        ((SearchView) search.getActionView()).setQuery("", false);
        waitFor("the whole list", () -> screen.adapter.getItemCount() == 36);

        // a tapped row plays its song, also on a list of the same kind after the longer New list played
        screen.recyclerView.getChildAt(0).findViewById(R.id.item_container).performClick();
        SongDetailActivity popular = openSongList(ListType.SORT, "popular", "Popular");
        waitFor("its rows", () -> popular.recyclerView.getChildCount() > 1);
        popular.recyclerView.getChildAt(1).findViewById(R.id.item_container).performClick();
        assertEquals(popular.songs.get(1), AppState.playlist.get(AppState.currentIndex));
    }

    /** With no connection no task starts and each list shows the no-connection view. */
    @Test
    public void noConnectionShowsTheNoConnectionView() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String offline = RuntimeEnvironment.getApplication().getString(R.string.err_internet_not_conn);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongListFragment tab = tab(main, (ViewPager) dashboard(main).getView().findViewById(R.id.view_pager), 0);
        assertEquals(offline, errorShown(tab.emptyView, tab.songList));
        assertNull(tab.adapter);

        SongDetailActivity screen = openSongList(ListType.CATEGORY, "Folk", "Folk");
        assertEquals(offline, errorShown(screen.emptyLayout, screen.recyclerView));
    }

    /**
     * A scroll to the end while offline loads nothing; back online the next scroll loads the
     * next page. The song list screen's search still filters the rows it holds.
     */
    @Test
    public void pagingOfflineResumesOnceBackOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongListFragment tab = tab(main, (ViewPager) dashboard(main).getView().findViewById(R.id.view_pager), 3);
        waitFor("pages 1 and 2", () -> tab.songs.size() == 10 && !tab.loading);
        SongDetailActivity screen = openSongList(ListType.SORT, "new", "New");
        waitFor("page 1", () -> !screen.isLoading);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        tab.songList.scrollBy(0, 100_000);
        screen.recyclerView.scrollBy(0, 100_000);
        settle();
        assertFalse(tab.loading);
        assertEquals(10, tab.songs.size());
        String first = screen.songs.get(0).title;
        MenuItem search = ((Toolbar) screen.findViewById(R.id.toolbar_detail)).getMenu().findItem(R.id.menu_search_home);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(first, true);
        waitFor("the filter", () -> screen.adapter.getItemCount() == 1);
        assertEquals(List.of(first), titles(screen.adapter.songs));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tab.songList.scrollBy(0, -10);
        tab.songList.scrollBy(0, 10);
        waitFor("page 3", () -> tab.songs.size() == 15 && !tab.loading);
    }

    /** With the stand-in down a list shows the server-error view; its retry loads once it is back. */
    @Test
    public void serverErrorViewRetriesOnceTheServerIsBack() throws IOException {
        String serverError = RuntimeEnvironment.getApplication().getString(R.string.err_server);
        String up = AppState.apiBaseUrl;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppState.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/api/v10";
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongListFragment tab = tab(main, (ViewPager) dashboard(main).getView().findViewById(R.id.view_pager), 1);
        waitFor("the server error", () -> tab.emptyView.getChildCount() > 0);
        assertEquals(serverError, errorShown(tab.emptyView, tab.songList));
        SongDetailActivity screen = openSongList(ListType.ALBUM, "2", "River Nights");
        assertEquals(serverError, errorShown(screen.emptyLayout, screen.recyclerView));

        AppState.apiBaseUrl = up;
        tab.emptyView.findViewById(R.id.btn_empty_try).performClick();
        waitFor("the popular list", () -> tab.adapter != null);
        assertEquals(standInPage1("popular"), titles(tab.adapter.songs).subList(0, 5));
        assertEquals(View.VISIBLE, tab.songList.getVisibility());
        assertEquals(View.GONE, tab.emptyView.getVisibility());

        screen.emptyLayout.findViewById(R.id.btn_empty_try).performClick();
        waitFor("the album's songs", () -> screen.adapter != null);
        assertEquals(standInSongs(s -> s.get("album_id").equals("2")).subList(0, 5), titles(screen.songs).subList(0, 5));
        assertEquals(View.VISIBLE, screen.recyclerView.getVisibility());
        assertEquals(View.GONE, screen.emptyLayout.getVisibility());
    }

    /** An empty result shows the no-songs view, in a tab's search and on the song list screen. */
    @Test
    public void anEmptyResultShowsTheNoSongsView() {
        String noSongs = RuntimeEnvironment.getApplication().getString(R.string.err_no_songs_found);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongListFragment tab = tab(main, (ViewPager) dashboard(main).getView().findViewById(R.id.view_pager), 0);
        waitFor("the New tab", () -> tab.adapter != null && !tab.loading);
        MenuItem search = main.toolbar.getMenu().findItem(R.id.menu_search_home);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("zzz", true);
        waitFor("the empty result", () -> !tab.loading && tab.emptyView.getChildCount() > 0);
        assertEquals(noSongs, errorShown(tab.emptyView, tab.songList));

        SongDetailActivity screen = openSongList(ListType.CATEGORY, "Jazz", "Jazz");
        assertEquals(noSongs, errorShown(screen.emptyLayout, screen.recyclerView));
    }

    /** Runs the main looper for 300 ms of real time, long enough for a load that should not start to show. */
    private static void settle() {
        long until = System.currentTimeMillis() + 300;
        waitFor("300 ms", () -> System.currentTimeMillis() > until);
    }

    /** The message of the error view shown in place of a list (which is then hidden). */
    private static String errorShown(FrameLayout emptyView, RecyclerView list) {
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(1, emptyView.getChildCount());
        return ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).getText().toString();
    }

    private SongDetailActivity openSongList(ListType type, String query, String name) {
        Parameters item = new Parameters();
        item.type = type;
        item.query = query;
        item.name = name;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class).putExtra("item", item);
        SongDetailActivity screen = Robolectric.buildActivity(SongDetailActivity.class, intent).setup().get();
        waitFor("page 1", () -> screen.adapter != null || screen.emptyLayout.getChildCount() > 0);
        return screen;
    }

    /** Scrolls the song list screen to its end until an empty page ends the paging; gives its rows. */
    private static List<String> pageThrough(SongDetailActivity screen) {
        for (int i = 0; i < 10 && !screen.reachedEnd; i++) {
            screen.recyclerView.scrollBy(0, 100_000);
            waitFor("the next page", () -> !screen.isLoading);
        }
        assertTrue(screen.reachedEnd);
        assertEquals(View.VISIBLE, screen.recyclerView.getVisibility());
        return titles(screen.songs);
    }

    private static List<String> standInSongs(java.util.function.Predicate<Map<String, String>> keep) {
        return server.songs.stream().filter(keep).map(s -> s.get("title")).collect(Collectors.toList());
    }

    private static List<String> visibleTitles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_songlist_name)).getText().toString());
        }
        return out;
    }

    private static DashboardFragment dashboard(MainActivity main) {
        return (DashboardFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.dashboard));
    }

    @SuppressWarnings("unchecked")
    private static <T> T tab(MainActivity main, ViewPager pager, int position) {
        return (T) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private static List<String> titles(List<Song> songs) {
        return songs.stream().map(s -> s.title).collect(Collectors.toList());
    }

    /** Page 1 of the stand-in's data in the order a sort key names (what its /music?sort= should give). */
    private static List<String> standInPage1(String key) {
        Comparator<Map<String, String>> order = (a, b) -> 0;
        List<Map<String, String>> rows = new ArrayList<>(server.songs);
        switch (key) {
            case "new": order = Comparator.comparingInt((Map<String, String> s) -> -Integer.parseInt(s.get("id"))); break;
            case "popular": order = Comparator.comparingInt((Map<String, String> s) -> -Integer.parseInt(s.get("download"))); break;
            case "most_view": order = Comparator.comparingInt((Map<String, String> s) -> -Integer.parseInt(s.get("view"))); break;
            default: rows.removeIf(s -> !"1".equals(s.get("request")));
        }
        return rows.stream().sorted(order).limit(5).map(s -> s.get("title")).collect(Collectors.toList());
    }
}
