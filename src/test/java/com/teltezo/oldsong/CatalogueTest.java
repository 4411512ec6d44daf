/*
 * Drives MainActivity through its navigation drawer and back key. It checks each catalogue grid
 * (albums, artists, categories, productions) against the rows the server holds: paging, searching,
 * refreshing, empty and offline views, and opening a song list. The tests read the fragments'
 * fields to wait for loads. The private helpers below open screens, type into the action-bar
 * search, tap rows and step the paused main looper. Expected lists are built from the server's own
 * lists, so the assertions follow its data rather than fixed names.
 */
package com.teltezo.oldsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import app.data.AppState;
import app.handlers.MenuItemHandler;
import app.model.Album;
import app.model.Artist;
import app.model.Category;
import app.model.Playlist;
import app.model.Song;
import app.ui.AlbumDetailFragment;
import app.ui.AlbumsFragment;
import app.ui.ArtistsFragment;
import app.ui.CategoriesFragment;
import app.ui.DashboardFragment;
import app.ui.FavoriteSongsFragment;
import app.ui.PlaylistFragment;
import app.ui.ProductionFragment;
import app.ui.RecentSongsFragment;

/** The navigation drawer, back navigation and the catalogue screens. */
public class CatalogueTest extends AppTestBase {

    /** Each drawer item opens its screen (or activity) with its title in the action bar. */
    @Test
    public void drawerItemsOpenTheirScreensUnderTheirTitles() {
        MainActivity main = startMain();
        Fragment dashboard = main.fragmentManager.findFragmentByTag(main.getString(R.string.dashboard));
        // The three arrays are index-aligned: item i must open a fragment of class screens[i],
        // tagged and titled with the string titles[i].
        int[] items = {R.id.nav_albums, R.id.nav_artists, R.id.nav_categories, R.id.nav_productions,
                R.id.nav_favourites, R.id.nav_recent, R.id.nav_my_playlists};
        int[] titles = {R.string.albums, R.string.artists, R.string.categories, R.string.production,
                R.string.favourites, R.string.recent, R.string.my_playlists};
        Class<?>[] screens = {AlbumsFragment.class, ArtistsFragment.class, CategoriesFragment.class,
                ProductionFragment.class, FavoriteSongsFragment.class, RecentSongsFragment.class, PlaylistFragment.class};
        for (int i = 0; i < items.length; i++) {
            Fragment shown = openDrawerItem(main, items[i], titles[i]);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown));
            assertTrue(shown.isVisible());
            // a screen opened from another drawer screen leaves the dashboard hidden underneath
            assertTrue(dashboard.isHidden());
            assertEquals(main.getString(titles[i]), main.getSupportActionBar().getTitle());
            assertEquals(items[i], main.navigationView.getCheckedItem().getItemId());
            assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
        }

        // These two items start activities instead of swapping fragments, so the check reads the
        // next started intent from the shadow.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_suggestion, 0);
        assertEquals(SuggestionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Home pops every screen, which leaves the back stack empty. The title is the first tab's
        // because the pager is still on tab 0.
        Fragment home = openDrawerItem(main, R.id.nav_home, R.string.dashboard);
        assertTrue(home instanceof DashboardFragment);
        assertTrue(home.isVisible());
        assertEquals(0, main.fragmentManager.getBackStackEntryCount());
        assertEquals(main.getString(R.string.tab_new), main.getSupportActionBar().getTitle());
    }

    /**
     * Back closes the drawer, then the sheet, then collapses the player panel, then leaves a
     * screen for the dashboard (title back to its current tab), a production's albums for
     * Productions; on the dashboard it asks to exit and only Exit finishes.
     */
    @Test
    public void backClosesDrawerSheetPanelThenScreensThenAsksToExit() {
        MainActivity main = startMain();
        DashboardFragment dashboard = (DashboardFragment) main.fragmentManager.findFragmentByTag(main.getString(R.string.dashboard));
        ViewPager tabs = dashboard.getView().findViewById(R.id.view_pager);
        // Tab 1 is chosen so that the later returns prove the title comes from the pager's current
        // tab, not from one fixed dashboard title.
        tabs.setCurrentItem(1);
        assertEquals(main.getString(R.string.tab_popular), main.getSupportActionBar().getTitle());
        openDrawerItem(main, R.id.nav_albums, R.string.albums);

        // With false the drawer opens without its slide, so it is open at once; frames then lets
        // the closing slide finish.
        main.drawerLayout.openDrawer(Gravity.START, false);
        main.onBackPressed();
        frames(main);
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));

        // the sheet: the full player's option menu, "description" (as BaseActivity's option button wires it)
        Song song = new Song();
        song.title = "Moon Song 1";
        AppState.playlist.add(song);
        PopupMenu popup = new PopupMenu(main, main.optionButton);
        popup.getMenuInflater().inflate(R.menu.popup_base_option, popup.getMenu());
        new MenuItemHandler(main).onMenuItemClick(popup.getMenu().findItem(R.id.popup_base_desc));
        assertTrue(main.descriptionSheet.isShowing());
        // Back has to close the sheet first, while the albums screen underneath stays as it is.
        main.onBackPressed();
        settle();
        assertFalse(main.descriptionSheet.isShowing());

        // With the panel expanded, back must only collapse it; the albums screen is still visible
        // afterwards.
        main.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        frames(main);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, main.slidingLayout.getPanelState());
        main.onBackPressed();
        frames(main);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, main.slidingLayout.getPanelState());
        assertTrue(main.fragmentManager.findFragmentByTag(main.getString(R.string.albums)).isVisible());

        // Only now does back remove the albums fragment. A null lookup by tag means it was popped,
        // not merely hidden.
        main.onBackPressed();
        settle();
        assertNull(main.fragmentManager.findFragmentByTag(main.getString(R.string.albums)));
        assertTrue(dashboard.isVisible());
        assertEquals(main.getString(R.string.tab_popular), main.getSupportActionBar().getTitle());

        // from a production's albums back to Productions, then to the dashboard
        ProductionFragment productions = openDrawerItem(main, R.id.nav_productions, R.string.production);
        // The wait comes before the tap because row 0 exists only after the first page has
        // arrived.
        waitFor("the productions", () -> productions.productions.size() > 0);
        tap(productions.recyclerView, 0);
        settle();
        AlbumDetailFragment productionAlbums = (AlbumDetailFragment) main.fragmentManager.findFragmentByTag("production_album");
        waitFor("the production's albums", () -> productionAlbums.albums.size() > 0 && !productionAlbums.loading);
        settle(); // a layout may ask for the next page: let it answer before the screen goes
        waitFor("the next page's answer", () -> !productionAlbums.loading);
        main.onBackPressed();
        settle();
        assertNull(main.fragmentManager.findFragmentByTag("production_album"));
        assertTrue(main.fragmentManager.findFragmentByTag(main.getString(R.string.production)).isVisible());
        assertEquals(main.getString(R.string.production), main.getSupportActionBar().getTitle());
        main.onBackPressed();
        settle();
        assertTrue(dashboard.isVisible());
        assertEquals(main.getString(R.string.tab_popular), main.getSupportActionBar().getTitle());

        // On the dashboard, back opens a dialog instead of leaving. The negative button dismisses
        // it and the activity keeps running.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is Exit, and only it finishes the activity.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(main.isFinishing());
    }

    /** Albums in two columns, paged; search asks the server; an album opens its songs. */
    @Test
    public void albumsArePagedSearchedAndOpenTheirSongs() throws Exception {
        MainActivity main = startMain();
        AlbumsFragment albums = openDrawerItem(main, R.id.nav_albums, R.string.albums);
        assertEquals(2, albums.layoutManager.getSpanCount());
        // Six albums arrive over two pages, and the names must equal the whole server list in
        // server order.
        waitFor("both pages of albums", () -> idle(albums) && albums.adapter.getItemCount() == 6);
        assertEquals(names(server.albums, r -> true), albumNames(albums.adapter.albums));
        // A scroll far past the content reaches the bottom, so the fragment asks for more. The
        // wait ends only once endReached is true.
        albums.albumList.scrollBy(0, 100_000);
        waitFor("the end of the list", () -> idle(albums) && albums.endReached);

        SearchView search = searchView(main, () -> idle(albums));
        // The first query's answer is left pending on the main looper when the second query is
        // typed. The assertion below proves it was not shown over the later one.
        typeOverAWaitingAnswer(search, "river", "bells", () -> albums.task);
        answered(() -> idle(albums));
        assertEquals(List.of("Evening Bells"), albumNames(albums.adapter.albums));
        // a new search pages on, though the whole list reached its end
        search.setQuery("", false);
        waitFor("both pages again", () -> idle(albums) && albums.adapter.getItemCount() == 6);
        search.setQuery("bells", false);
        waitFor("the search answer", () -> albums.adapter.getItemCount() == 1);

        // Row 0 is the single search hit, so the song list opened is for that album: album_id 6 in
        // the server's songs.
        tap(albums.albumList, 0);
        SongDetailActivity detail = startedSongList(main);
        assertEquals("Evening Bells", detail.getSupportActionBar().getTitle());
        assertSongs(detail, s -> s.get("album_id").equals("6"));
    }

    /** Artists in three columns, paged with a loading row; search; refresh; an artist opens its songs. */
    @Test
    public void artistsArePagedWithALoadingRowSearchedRefreshedAndOpenTheirSongs() throws Exception {
        MainActivity main = startMain();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_artists, 0);
        // The loading row is put at the end while the next page is fetched; it spans the whole row.
        waitForEachTask("the loading row", () -> {
            ArtistsFragment shown = (ArtistsFragment) main.fragmentManager.findFragmentByTag(main.getString(R.string.artists));
            return shown != null && shown.adapter != null && shown.artists.size() == 6 && shown.artists.get(5) == null;
        });
        ArtistsFragment artists = (ArtistsFragment) main.fragmentManager.findFragmentByTag(main.getString(R.string.artists));
        assertEquals(6, artists.adapter.getItemCount());
        assertEquals(3, artists.layoutManager.getSpanCount());
        // Span size 3 at position 5 means the loading row fills all three columns.
        assertEquals(3, artists.layoutManager.getSpanSizeLookup().getSpanSize(5));
        waitFor("the second page", () -> idle(artists) && artists.artists.size() == 6);
        assertEquals(names(server.singers, r -> true), artistNames(artists.artists));

        SearchView search = searchView(main, () -> idle(artists));
        // The first query is answered and held while the second is typed; only the second query's
        // single match may show.
        typeOverAWaitingAnswer(search, "so", "sok", () -> artists.task);
        answered(() -> idle(artists));
        assertEquals(List.of("Sok Vanna"), artistNames(artists.artists));

        // pull to refresh reloads page 1 of the same search, which now finds a new singer
        Map<String, String> added = new LinkedHashMap<>();
        // The server's lists are shared by every test of the class, so the added singer is removed
        // in the finally even when the refresh assertions fail.
        added.put("id", "7");
        added.put("name", "Sokha Mey");
        server.singers.add(added);
        try {
            pullToRefresh(artists.swipeRefresh);
            // Two matches now: the one found before and the added singer, in server order.
            waitFor("the refreshed first page", () -> artists.artists.size() == 2);
            assertEquals(names(server.singers, r -> r.get("name").toLowerCase().contains("sok")), artistNames(artists.artists));
        } finally {
            server.singers.remove(added);
        }

        // Row 0 is the refreshed list's first match, whose songs are those with that singer.
        tap(artists.recyclerView, 0);
        SongDetailActivity detail = startedSongList(main);
        assertEquals("Sok Vanna", detail.getSupportActionBar().getTitle());
        assertSongs(detail, s -> s.get("singer").equals("Sok Vanna"));
    }

    /** Categories paged; a submitted search filters the loaded ones; a category opens its songs. */
    @Test
    public void categoriesArePagedFilteredAndOpenTheirSongs() {
        MainActivity main = startMain();
        CategoriesFragment categories = openDrawerItem(main, R.id.nav_categories, R.string.categories);
        assertEquals(2, categories.layoutManager.getSpanCount());
        waitFor("both pages of categories", () -> categories.categories.size() == 6);
        assertEquals(names(server.categories, r -> true), playlistNames(categories.adapter.categories));

        // true submits the query. The condition that is always true skips waiting, because this
        // screen filters what it already holds.
        searchView(main, () -> true).setQuery("ro", true);
        waitFor("the filter", () -> categories.adapter.categories.size() == 2);
        assertEquals(List.of("Romance", "Rock"), playlistNames(categories.adapter.categories));
        // The filter narrows only the adapter's list; the fragment's own six loaded categories
        // stay unchanged.
        assertEquals(6, categories.categories.size());

        // Position 1 of the filtered list is its second match.
        tap(categories.recyclerView, 1);
        SongDetailActivity detail = startedSongList(main);
        assertEquals("Rock", detail.getSupportActionBar().getTitle());
        assertSongs(detail, s -> s.get("category").equals("Rock"));
    }

    /**
     * Productions paged; a submitted search filters them; a production shows its albums
     * (tag "production_album"), and an album there opens its songs.
     */
    @Test
    public void productionsArePagedFilteredAndShowTheirAlbums() throws Exception {
        MainActivity main = startMain();
        ProductionFragment productions = openDrawerItem(main, R.id.nav_productions, R.string.production);
        assertEquals(2, productions.gridLayoutManager.getSpanCount());
        waitFor("both pages of productions", () -> productions.productions.size() == 6);
        assertEquals(names(server.productions, r -> true), artistNamesOf(productions.adapter.items));

        searchView(main, () -> true).setQuery("blue", true);
        waitFor("the filter", () -> productions.adapter.items.size() == 1);
        assertEquals("Blue Moon Studio", productions.adapter.items.get(0).name);

        tap(productions.recyclerView, 0);
        settle();
        AlbumDetailFragment albums = (AlbumDetailFragment) main.fragmentManager.findFragmentByTag("production_album");
        assertTrue(albums.isVisible());
        assertEquals("Blue Moon Studio", main.getSupportActionBar().getTitle());
        // The production's albums are the server rows with production_id 2, and there are two of
        // them.
        waitFor("the production's albums", () -> albums.adapter.getItemCount() == 2);
        assertEquals(names(server.albums, r -> r.get("production_id").equals("2")), albumNames(albums.adapter.albums));

        // Position 1 is the second of those albums, whose songs carry album_id 5.
        tap(albums.recyclerView, 1);
        SongDetailActivity detail = startedSongList(main);
        assertEquals("City Lights", detail.getSupportActionBar().getTitle());
        assertSongs(detail, s -> s.get("album_id").equals("5"));

        // The production's album screen sends its search to the server too: the first query is
        // held while the second is typed.
        SearchView search = searchView(main, () -> !albums.loading);
        typeOverAWaitingAnswer(search, "river", "city", () -> albums.task);
        // A hidden progress bar marks the last load as answered.
        answered(() -> albums.progressBar.getVisibility() != View.VISIBLE);
        assertEquals(List.of("City Lights"), albumNames(albums.adapter.albums));
    }

    /** With no connection each grid shows the no-connection view; empty answers show "no … found". */
    @Test
    public void gridsShowNoConnectionAndNothingFoundViews() {
        MainActivity main = startMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes AppUtils.isNetworkAvailable report offline. Each grid then
        // shows its no-connection message instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        String offline = main.getString(R.string.err_internet_not_conn);
        AlbumsFragment albums = openDrawerItem(main, R.id.nav_albums, R.string.albums);
        // assertEmptyView also checks that the grid itself is gone, so the message is not shown
        // over old rows.
        assertEmptyView(offline, albums.emptyView, albums.albumList);
        ArtistsFragment artists = openDrawerItem(main, R.id.nav_artists, R.string.artists);
        assertEmptyView(offline, artists.emptyView, artists.recyclerView);
        CategoriesFragment categories = openDrawerItem(main, R.id.nav_categories, R.string.categories);
        assertEmptyView(offline, categories.emptyView, categories.recyclerView);
        ProductionFragment productions = openDrawerItem(main, R.id.nav_productions, R.string.production);
        assertEmptyView(offline, productions.emptyContainer, productions.recyclerView);

        // back online: the try-again button loads the productions; production 4 has no albums
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The retry works here because a connected Wi-Fi network was installed just above.
        productions.emptyContainer.findViewById(R.id.btn_empty_try).performClick();
        // At least five, so the first page is enough to tap position 3.
        waitFor("the productions", () -> productions.productions.size() >= 5);
        tap(productions.recyclerView, 3);
        settle();
        AlbumDetailFragment none = (AlbumDetailFragment) main.fragmentManager.findFragmentByTag("production_album");
        waitFor("the empty album answer", () -> none.emptyView.getVisibility() == View.VISIBLE);
        assertEmptyView(main.getString(R.string.err_no_albums_found), none.emptyView, none.recyclerView);
        // back right after typing: the search's load, still to come, must not reach the gone screen
        searchView(main, () -> true).setQuery("x", false);
        main.onBackPressed();
        // answered runs at least 300 ms of real time, so the search's answer has had time to come
        // back before the check.
        answered(() -> true);
        assertNull(main.fragmentManager.findFragmentByTag("production_album"));

        AlbumsFragment albums2 = openDrawerItem(main, R.id.nav_albums, R.string.albums);
        waitFor("the albums", () -> idle(albums2) && albums2.albums.size() == 6);
        // A query no album matches gets an empty answer, which must show the no-albums message.
        searchView(main, () -> idle(albums2)).setQuery("nothing like this", false);
        waitFor("the empty search answer", () -> albums2.emptyView.getVisibility() == View.VISIBLE);
        assertEmptyView(main.getString(R.string.err_no_albums_found), albums2.emptyView, albums2.albumList);

        ArtistsFragment artists2 = openDrawerItem(main, R.id.nav_artists, R.string.artists);
        waitFor("the artists", () -> idle(artists2) && artists2.artists.size() == 6);
        searchView(main, () -> idle(artists2)).setQuery("nobody", false);
        waitFor("the empty search answer", () -> artists2.emptyView.getVisibility() == View.VISIBLE);
        assertEmptyView(main.getString(R.string.err_no_artist_found), artists2.emptyView, artists2.recyclerView);
    }

    // ---- helpers ----

    private static MainActivity startMain() {
        // setup creates, starts, resumes and shows the activity. settle then gives the first
        // posted work 100 ms of looper time.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T openDrawerItem(MainActivity main, int item, int title) {
        // The drawer is opened without animation, and frames afterwards let the item's handler
        // close it and commit its fragment before the lookup.
        main.drawerLayout.openDrawer(Gravity.START, false);
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        frames(main);
        // Screens are tagged with their title string. The unchecked cast fails with
        // ClassCastException at the caller's assignment if a different fragment holds that tag.
        return (T) main.fragmentManager.findFragmentByTag(main.getString(title));
    }

    /**
     * The search field of the screen's action bar, opened as a tap on the search icon does; opening
     * it sends an empty query, and the screen's loads settle before the user types.
     */
    private static SearchView searchView(MainActivity main, BooleanSupplier settled) {
        MenuItem item = main.toolbar.getMenu().findItem(R.id.menu_search_home);
        // expandActionView is what tapping the collapsed search icon does. The empty query it
        // sends may start a reload, which the settled condition waits out.
        item.expandActionView();
        settle();
        waitFor("the screen to settle after opening the search", settled);
        return (SearchView) item.getActionView();
    }

    /**
     * Typed quickly: the first query's answer has come back and waits on the main thread when the
     * second is typed. Only the second query's answer is to show.
     */
    private static void typeOverAWaitingAnswer(SearchView search, String first, String second, Supplier<AsyncTask<?, ?, ?>> task) throws Exception {
        AsyncTask<?, ?, ?> before = task.get();
        search.setQuery(first, false);
        // The task field is replaced when a load starts, so a new object means the first query's
        // load has begun. waitForEachTask stops right after that task, before the load's result is
        // posted and run.
        waitForEachTask("the load of " + first, () -> task.get() != before);
        // get blocks the test thread until the background work ends. Its result is posted to the
        // main looper, which nothing runs here, so the answer waits there while the second query
        // is typed.
        task.get().get();
        search.setQuery(second, false);
    }

    private static void tap(RecyclerView list, int position) {
        // Settling first lets the list lay out its rows. An unbound position returns null and
        // fails with a NullPointerException.
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_container).performClick();
    }

    private static SongDetailActivity startedSongList(MainActivity main) {
        // The intent MainActivity fired is taken and used to build the song list activity
        // directly, since Robolectric does not start it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SongDetailActivity.class.getName(), intent.getComponent().getClassName());
        SongDetailActivity detail = Robolectric.buildActivity(SongDetailActivity.class, intent).setup().get();
        // Waits for the songs' first answer before the caller reads the title or the rows.
        waitFor("the screen's songs", () -> detail.songs.size() > 0);
        return detail;
    }

    /** The song list shows the stand-in's first songs that pass the filter. */
    private static void assertSongs(SongDetailActivity detail, Predicate<Map<String, String>> filter) {
        // Both sides are cut to five, so only the first five rows are compared, in order. The ids
        // are compared as strings.
        List<String> expected = server.songs.stream().filter(filter).map(s -> s.get("id")).limit(5).collect(Collectors.toList());
        List<String> shown = detail.songs.stream().limit(5).map(s -> String.valueOf(s.songId)).collect(Collectors.toList());
        assertEquals(expected, shown);
    }

    private static void assertEmptyView(String message, FrameLayout emptyView, View grid) {
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(message, ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).getText().toString());
    }

    /**
     * A finger dragged down the list. The refresh is reported when the spinner's settle animation
     * ends, which the framework notices while drawing the spinner; Robolectric draws nothing, so
     * the spinner is drawn here frame by frame, with the clock moving.
     */
    private static void pullToRefresh(ViewGroup swipe) throws ReflectiveOperationException {
        // Each y is further down than the last, 880 pixels in all. The moves are 10 ms apart, and
        // the release comes at 60 ms.
        int[] ys = {20, 60, 200, 600, 900};
        long t = SystemClock.uptimeMillis();
        // Real animations are needed for the spinner's settle animation to run. The finally
        // switches them off again so later tests keep Robolectric's default.
        ShadowView.setUseRealViewAnimations(true);
        try {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
            for (int i = 1; i < ys.length; i++) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
            // The spinner is whichever of the first two children is not the list.
            View spinner = swipe.getChildAt(0) instanceof RecyclerView ? swipe.getChildAt(1) : swipe.getChildAt(0);
            // drawChild is protected, so reflection calls it. Passing the current uptime as the
            // drawing time steps the spinner's animation.
            Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
            drawChild.setAccessible(true);
            Canvas canvas = new Canvas(Bitmap.createBitmap(swipe.getWidth(), swipe.getHeight(), Bitmap.Config.ARGB_8888));
            // At most 20 frames of 20 ms each; the loop stops as soon as the animation ends and is
            // cleared from the spinner.
            for (int i = 0; i < 20 && spinner.getAnimation() != null; i++) {
                drawChild.invoke(swipe, canvas, spinner, SystemClock.uptimeMillis());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /**
     * Server rows are maps of strings, and the "name" field is the text each screen is expected to
     * show.
     */
    private static List<String> names(List<Map<String, String>> rows, Predicate<Map<String, String>> filter) {
        return rows.stream().filter(filter).map(r -> r.get("name")).collect(Collectors.toList());
    }

    private static List<String> albumNames(List<Category> list) {
        return list.stream().map(a -> a.categoryName).collect(Collectors.toList());
    }

    private static List<String> artistNames(List<Album> list) {
        return list.stream().map(a -> a.name).collect(Collectors.toList());
    }

    private static List<String> playlistNames(List<Playlist> list) {
        return list.stream().map(a -> a.name).collect(Collectors.toList());
    }

    private static List<String> artistNamesOf(List<Artist> list) {
        return list.stream().map(a -> a.name).collect(Collectors.toList());
    }

    private static boolean idle(AlbumsFragment f) {
        // A load is in flight while the progress bar is visible.
        return f.progressBar.getVisibility() != View.VISIBLE;
    }

    private static boolean idle(ArtistsFragment f) {
        // A null in the list is the loading row, so its presence means a page is still coming.
        return f.adapter != null && !f.loadingMore && f.progressBar.getVisibility() != View.VISIBLE && !f.artists.contains(null);
    }

    /** Runs the main looper for 300 ms of real time, so that every answer asked for so far has come. */
    private static void answered(BooleanSupplier settled) {
        // Real time, not looper time, because background answers need wall-clock time to arrive.
        // The wait also goes on until settled holds.
        long until = System.currentTimeMillis() + 300;
        waitFor("the answers", () -> System.currentTimeMillis() > until && settled.getAsBoolean());
    }

    /** Lets posted work and the next frames run. */
    private static void settle() {
        // 100 ms of looper time runs whatever falls due within it, which covers posted work and a
        // few frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Like waitFor, but checks the condition after every single main-looper task. */
    private static void waitForEachTask(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // A zero next time means no task is queued, so the test sleeps 5 ms to let background
            // threads post. Otherwise exactly one task runs, moving the clock to its time if
            // needed.
            if (!looper.getNextScheduledTaskTime().isZero()) {
                looper.runOneTask();
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
