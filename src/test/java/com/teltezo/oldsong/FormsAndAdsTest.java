/*
 * Exercises screens reached from the drawer, the full player's menu and a song row's menu: the
 * suggestion form, the report and description screens, About, sharing and video search, and the ad
 * listeners. Tests start MainActivity, act as the user does, then build the next activity from the
 * intent MainActivity recorded, since Robolectric does not launch it. The popup helpers read the
 * latest popup window and find its ListView to list or click items by title. Data comes from the
 * inherited test server, and tests change AppState statics such as reportEnabled, apiBaseUrl and
 * playCount; the @After method restores reportEnabled.
 */
package com.teltezo.oldsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.InterstitialAd;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.AppState;
import app.model.Song;
import app.ui.SongListFragment;

/** Suggestion form, report and description screens, About, sharing and the ads. */
public class FormsAndAdsTest extends AppTestBase {

    @After
    public void restoreSwitches() {
        // Tests switch reporting off; restoring it puts the Report item back for the next test.
        AppState.reportEnabled = true;
    }

    // ---- helpers: start the app, its first song tab, and the popup menus as the user sees them

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The dashboard's "new" tab, once its first page from the stand-in is on screen. */
    static SongListFragment newSongsTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SongListFragment && "new".equals(f.getArguments().getString("sort"))) {
                SongListFragment tab = (SongListFragment) f;
                // Waits only for an adapter and a first shown row, not for every page.
                waitFor("the new songs", () -> tab.adapter != null && tab.songList.getChildCount() > 0);
                return tab;
            }
        }
        throw new AssertionError("no \"new\" tab");
    }

    static View row(SongListFragment tab, int position, int viewId) {
        RecyclerView.ViewHolder holder = shownRow(tab.songList, position);
        return holder.itemView.findViewById(viewId);
    }

    /** Taps the first "new" song, which makes it the playing song (AppState.playlist / currentIndex). */
    static Song playFirstNewSong(MainActivity main) {
        SongListFragment tab = newSongsTab(main);
        // Tapping a row sets AppState's playlist and index, so the playing song is read back from
        // there.
        row(tab, 0, R.id.item_container).performClick();
        return AppState.playlist.get(AppState.currentIndex);
    }

    /** The list of the popup menu shown last. */
    static ListView shownPopupList() {
        // Runs pending main-looper tasks first so a popup just requested is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return findListView(popup.getContentView());
    }

    static ListView findListView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> popupTitles() {
        ListView list = shownPopupList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(String.valueOf(list.getAdapter().getItem(i)));
        return titles;
    }

    static void clickPopupItem(String title) {
        ListView list = shownPopupList();
        // indexOf gives -1 for an absent title, which the assertion turns into a named failure.
        int position = popupTitles().indexOf(title);
        assertTrue(title + " in the menu", position >= 0);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SuggestionActivity openSuggestion(MainActivity main) {
        // Fires the drawer item as if tapped; the started intent is read back and its activity
        // built by hand.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_suggestion, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SuggestionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SuggestionActivity.class, next).setup().get();
    }

    static void fill(SuggestionActivity form, String title, String singer, String description) {
        form.titleField.setText(title);
        form.artistField.setText(singer);
        form.descriptionField.setText(description);
    }

    // ---- Suggestion

    @Test
    public void suggestionFromTheDrawerIsSentStoredAndTheFormCleared() {
        SuggestionActivity form = openSuggestion(startMain());
        int before = server.suggestions.size();
        fill(form, "Moon River", "Sinn Sisamouth", "Heard on the radio in 1965");
        // The progress dialog opens at once and closes when the server answers.
        form.findViewById(R.id.button_sugg_submit).performClick();
        assertTrue(form.progressDialog.isShowing());

        waitFor("the suggestion's answer", () -> !form.progressDialog.isShowing());
        assertEquals(before + 1, server.suggestions.size());
        // The new suggestion is the entry at index before.
        Map<String, String> sent = server.suggestions.get(before);
        assertEquals("Moon River", sent.get("title"));
        // The form sends the title twice, once as title and once as name.
        assertEquals("Moon River", sent.get("name"));
        assertEquals("Sinn Sisamouth", sent.get("singer"));
        assertEquals("Heard on the radio in 1965", sent.get("description"));
        assertEquals(AppState.instanceId, sent.get("instance_id"));
        // No image was attached, so the thumbnail field is sent empty.
        assertEquals("", sent.get("thumbnail"));

        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals(form.getString(R.string.upload_success), ((TextView) done.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(form.getString(R.string.suggestion_completed), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // After a success all three fields are cleared.
        assertEquals("", form.titleField.getText().toString());
        assertEquals("", form.artistField.getText().toString());
        assertEquals("", form.descriptionField.getText().toString());
    }

    @Test
    public void suggestionNeedsTitleThenDescriptionThenAConnection() {
        SuggestionActivity form = openSuggestion(startMain());
        int before = server.suggestions.size();
        View submit = form.findViewById(R.id.button_sugg_submit);

        // The title is checked first: an empty one stops the form even with a singer filled in.
        fill(form, "", "Sinn Sisamouth", "");
        submit.performClick();
        assertEquals(form.getString(R.string.enter_song_title), ShadowToast.getTextOfLatestToast());

        // The singer is optional; the missing description is the next error.
        fill(form, "Moon River", "", "");
        submit.performClick();
        assertEquals(form.getString(R.string.enter_song_desc), ShadowToast.getTextOfLatestToast());

        fill(form, "Moon River", "", "A song");
        ConnectivityManager cm = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the connection check fail before any request goes out.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit.performClick();
        assertEquals(form.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());

        // No progress dialog opened, and after idling the server still has no new suggestion.
        assertFalse(form.progressDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.suggestions.size());
    }

    @Test
    public void suggestionServerFailureClosesTheDialogAndKeepsTheText() {
        SuggestionActivity form = openSuggestion(startMain());
        View submit = form.findViewById(R.id.button_sugg_submit);
        fill(form, "Moon River", "Sinn Sisamouth", "A song");
        int before = server.suggestions.size();

        // An address the stand-in answers with 404, then a stand-in that is down.
        for (String base : new String[]{server.baseUrl() + "/missing", "http://127.0.0.1:1"}) {
            AppState.apiBaseUrl = base;
            submit.performClick();
            assertTrue(form.progressDialog.isShowing());
            waitFor("the failed suggestion", () -> !form.progressDialog.isShowing());
            // The latest dialog still being the progress dialog proves no success dialog opened.
            assertEquals("no success dialog", form.progressDialog, ShadowDialog.getLatestDialog());
            assertEquals("Moon River", form.titleField.getText().toString());
            assertEquals("Sinn Sisamouth", form.artistField.getText().toString());
            assertEquals("A song", form.descriptionField.getText().toString());
        }
        // Neither failed address stored anything on the server.
        assertEquals(before, server.suggestions.size());
    }

    // ---- Report, Description (the full player's option menu)

    @Test
    public void reportFromThePlayerMenuShowsThePlayingSong() {
        MainActivity main = startMain();
        Song song = playFirstNewSong(main);
        assertEquals("Love Song 36", song.title);

        main.optionButton.performClick();
        clickPopupItem("Report");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, next).setup().get();

        assertEquals("Love Song 36", report.songNameView.getText().toString());
        // The clip's 2 seconds, formatted as minutes and seconds.
        assertEquals("00:02", report.durationView.getText().toString());
        assertEquals("332", report.viewsView.getText().toString());
        assertEquals("108", report.downloadsView.getText().toString());
        assertEquals(song.album, report.categoryView.getText().toString());
        // The image loads asynchronously; the wait ends once Picasso's drawable is set.
        waitFor("the song's image", () -> report.songImage.getDrawable() != null
                && report.songImage.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // An empty report shows the prompt instead of sending anything.
        report.submitButton.performClick();
        assertEquals(report.getString(R.string.enter_report), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportItemShowsOnlyWhileReportingIsOnAndFallsBackToTheSinger() {
        MainActivity main = startMain();
        Song song = playFirstNewSong(main);
        main.optionButton.performClick();
        // With reporting on, the menu lists both items in this order.
        assertEquals(List.of("Description", "Report"), popupTitles());

        AppState.reportEnabled = false;
        main.optionButton.performClick();
        assertEquals(List.of("Description"), popupTitles());

        // A song without an album shows its singer; a report of spaces only counts as empty.
        song.album = null;
        // Built without an intent, it shows the playing song, so the album just cleared falls back
        // to the singer.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        assertEquals(song.singer, report.categoryView.getText().toString());
        // A report of spaces only counts as empty, like no text at all.
        report.reportText.setText("   ");
        report.submitButton.performClick();
        assertEquals(report.getString(R.string.enter_report), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void descriptionSheetShowsTheSongAndTheNoticeAndCloses() {
        MainActivity main = startMain();
        Song song = playFirstNewSong(main);
        main.optionButton.performClick();
        clickPopupItem("Description");

        assertTrue(main.descriptionSheet.isShowing());
        assertEquals(song.title, ((TextView) main.descriptionSheet.findViewById(R.id.tv_desc_title)).getText().toString());
        WebView notice = main.descriptionSheet.findViewById(R.id.webView_bottom);
        // The notice is loaded into the WebView as HTML data.
        assertTrue(shadowOf(notice).getLastLoadDataWithBaseURL().data.contains(
                "Please kindly inform to our team if you see any sound / content belong to your right. Thanks"));

        // The close button dismisses the sheet once the main looper runs.
        main.descriptionSheet.findViewById(R.id.button_detail_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.descriptionSheet.isShowing());
    }

    // ---- About

    @Test
    public void aboutFromTheDrawerShowsTheAppAndTheContacts() {
        MainActivity main = startMain();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_about, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();

        assertEquals("Old Song", about.appNameText.getText().toString());
        // The version text must equal 1.1.2 exactly.
        assertEquals("1.1.2", about.versionText.getText().toString());
        assertTrue(shadowOf(about.webView).getLastLoadDataWithBaseURL().data.contains(about.getString(R.string.app_desc)));
        assertEquals(View.VISIBLE, about.emailCard.getVisibility());
        assertEquals("contact@studio.example", about.emailText.getText().toString());
        assertEquals(View.VISIBLE, about.websiteCard.getVisibility());
        assertEquals("https://www.youtube.com/channel/CHANNEL_ID", about.websiteText.getText().toString());
        assertEquals(View.VISIBLE, about.companyCard.getVisibility());
        assertEquals("Example Studio", about.companyText.getText().toString());
        assertEquals(View.VISIBLE, about.contactCard.getVisibility());
        assertEquals("+85500000000", about.contactText.getText().toString());
    }

    // ---- Share and YouTube (a song row's menu)

    @Test
    public void songRowSharesTheSongAndSearchesYoutubeOnlyWhenInstalled() {
        MainActivity main = startMain();
        SongListFragment tab = newSongsTab(main);
        Song song = tab.songs.get(0);

        row(tab, 0, R.id.iv_songlist_option).performClick();
        // Before the package is installed, the search item is absent.
        assertFalse(popupTitles().contains("Search on YouTube"));
        clickPopupItem("Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(song.title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is title, a dash, singer, a newline, then the song's file URL.
        assertEquals(song.title + " - " + song.singer + "\n" + song.fileUrl, send.getStringExtra(Intent.EXTRA_TEXT));

        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Installing a package with that name makes the row menu offer the search.
        shadowOf(main.getPackageManager()).installPackage(youtube);
        row(tab, 0, R.id.iv_songlist_option).performClick();
        clickPopupItem("Search on YouTube");
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("com.google.android.youtube", search.getPackage());
        // The search intent targets that package and carries the title as its query.
        assertEquals(song.title, search.getStringExtra("query"));
    }

    // ---- Ads

    @Test
    public void adsLoadAndEndInTheListenersErrorBranch() {
        MainActivity main = startMain();
        // Lets the ad loads fail and their listeners log the errors.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("Interstitial ad failed to load: Network Error"));
        assertTrue(logged("Error Network Error"));
        // The banner sits in its container even though loading failed.
        assertEquals(main.bannerAd, ((ViewGroup) main.findViewById(R.id.banner_container)).getChildAt(0));
        // No ad ever loads here, so a song change shows none.
        assertFalse(main.interstitialAd.isAdLoaded());
    }

    @Test
    public void aLoadedInterstitialShowsOnEveryIntervalthSongChange() {
        MainActivity main = startMain();
        Song song = playFirstNewSong(main);
        // The stand-in never has an ad: the test's own interstitial says it has one and counts shows.
        List<Integer> shownAt = new ArrayList<>();
        // An anonymous subclass always reports an ad and records the playCount at each show.
        main.interstitialAd = new InterstitialAd(main, "test") {
            @Override
            public boolean isAdLoaded() {
                return true;
            }

            @Override
            public boolean show() {
                shownAt.add(AppState.playCount);
                return true;
            }
        };
        // Each song change as PlayerService makes it: playCurrent counts it, the ready player posts the song.
        for (int i = 0; i < 7; i++) {
            AppState.playCount++;
            // Posting the song on the event bus is what makes MainActivity decide whether to show
            // the ad.
            EventBus.getDefault().post(song);
        }
        // Shows only at counts 3 and 6 among the seven changes: one every third change, none in
        // between.
        assertEquals(List.of(3, 6), shownAt);
    }

    static boolean logged(String message) {
        // Looks for an exact message among logs tagged BaseActivity.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseActivity")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }
}
