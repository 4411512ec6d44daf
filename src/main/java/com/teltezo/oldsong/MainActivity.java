/*
 * Hosts the drawer navigation and its screens. onCreate inflates the content into the frame
 * inherited from BaseActivity, records itself in a static field and shows the dashboard.
 * showFragment keeps the dashboard as the base screen: other screens are added over it, with the
 * dashboard hidden, and pushed on the back stack, while the dashboard itself replaces the
 * container. onBackPressed unwinds in a fixed order: drawer, then description sheet, then expanded
 * player panel, then back stack, and finally an exit dialog. AppState.adsPaused is true for the
 * activity's lifetime and is reset in onDestroy, which may also ask PlayerService to stop.
 */
package com.teltezo.oldsong;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.ui.AlbumDetailFragment;
import app.ui.AlbumsFragment;
import app.ui.ArtistsFragment;
import app.ui.CategoriesFragment;
import app.ui.DashboardFragment;
import app.ui.FavoriteSongsFragment;
import app.ui.PlaylistFragment;
import app.ui.ProductionFragment;
import app.ui.RecentSongsFragment;
import app.data.AppState;

import java.util.EventListener;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer instance is not wiped when an older one is destroyed.
     */
    public static MainActivity instance;

    public FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        FrameLayout contentFrame = findViewById(R.id.content_frame);

        // The inflated content is attached to content_frame; it must supply the R.id.fragment
        // container that showFragment uses.
        getLayoutInflater().inflate(R.layout.content_main, contentFrame);

        AppState.adsPaused = true;

        networkChecker.setupWindow(getWindow());

        fragmentManager = getSupportFragmentManager();

        navigationView.setNavigationItemSelectedListener(this);

        // The name equals the dashboard string, so showFragment takes the replace branch and tags
        // this fragment so it can be found later.
        Fragment fragment=new DashboardFragment();
        String fragmentName = getResources().getString(R.string.dashboard);
        showFragment(fragment, fragmentName);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * popBackStack only queues a pop, so the count stays fixed during the loop and one pop is
     * queued for each entry.
     */
    public void showFragment(Fragment fragment, String fragmentName){
        // pop every back stack entry
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // open transition
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Example: picking Albums from the dashboard hides the dashboard, adds Albums under its
        // title and pushes it; a later back pop reverses both steps. The lookup relies on the
        // dashboard having been added under the dashboard string as its tag.
        if (!fragmentName.equals(getString(R.string.dashboard))) {
            // hide the dashboard (what shows once the back stack is popped) and add the new one on the back stack
            Fragment currentFragment = fragmentManager.findFragmentByTag(getString(R.string.dashboard));
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.fragment, fragment, fragmentName);
            fragmentTransaction.addToBackStack(fragmentName);
        } else {
            // the dashboard replaces the container content
            fragmentTransaction.replace(R.id.fragment, fragment, fragmentName);
        }
        fragmentTransaction.commit();
        // The title update is skipped when getSupportActionBar() returns null.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(fragmentName);

        // An expanded player panel would cover the new screen, so it is collapsed.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Each drawer item opens its screen through showFragment under its title, or starts its
     * activity. The chosen item becomes the checked one and the drawer closes.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_home:
                showFragment(new DashboardFragment(), getString(R.string.dashboard));
                break;
            case R.id.nav_albums:
                showFragment(new AlbumsFragment(), getString(R.string.albums));
                break;
            case R.id.nav_artists:
                showFragment(new ArtistsFragment(), getString(R.string.artists));
                break;
            case R.id.nav_categories:
                showFragment(new CategoriesFragment(), getString(R.string.categories));
                break;
            case R.id.nav_productions:
                showFragment(new ProductionFragment(), getString(R.string.production));
                break;
            case R.id.nav_favourites:
                showFragment(new FavoriteSongsFragment(), getString(R.string.favourites));
                break;
            case R.id.nav_recent:
                showFragment(new RecentSongsFragment(), getString(R.string.recent));
                break;
            case R.id.nav_my_playlists:
                showFragment(new PlaylistFragment(), getString(R.string.my_playlists));
                break;
            case R.id.nav_suggestion:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
            case R.id.nav_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
        }
        // This also runs for the items that start an activity and for unknown ids, so those items
        // become checked too. Returning true marks the item as handled.
        navigationView.setCheckedItem(item.getItemId());
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // close the drawer if it is open
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        else if (this.descriptionSheet != null && this.descriptionSheet.isShowing()) {
            this.descriptionSheet.dismiss();
        }
        else if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else if (fragmentManager.getBackStackEntryCount() != 0) {
            // in here is for none of dashboard Fragment
            String tabTitle = null;
            boolean backToDashboard = true;
            // A fragment tagged "production_album" that is an AlbumDetailFragment makes back
            // return to the Production list through showFragment. That call clears the back stack,
            // so the dashboard title and checked item are left alone.
            if (fragmentManager.findFragmentByTag("production_album") instanceof AlbumDetailFragment) {
                showFragment(new ProductionFragment(), getString(R.string.production));
                backToDashboard = false;
            } else {
                DashboardFragment dashboard = (DashboardFragment) fragmentManager.findFragmentByTag(getString(R.string.dashboard));
                // The cast and lookup require that the dashboard fragment exists under its tag;
                // the title is taken from its selected tab.
                tabTitle = dashboard.tabTitles.get(dashboard.tabLayout.getSelectedTabPosition());
            }
            if (backToDashboard) {
                navigationView.setCheckedItem(R.id.nav_home);
                if (getSupportActionBar() != null) {
                    // Falls back to the tab_new string when no tab title is available or it is
                    // empty.
                    getSupportActionBar().setTitle((tabTitle == null || tabTitle.equals("")) ? getString(R.string.tab_new) : tabTitle);
                }
                // Pops the screen off the back stack, which shows the dashboard again.
                getOnBackPressedDispatcher().onBackPressed();
            }
        }
        else {
            AlertDialog.Builder builder;
            // On LOLLIPOP and later the dialog uses the ThemeDialog style; older versions use the
            // default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
            } else {
                builder = new AlertDialog.Builder(this);
            }

            // exit dialog: title, message and positive button
            builder.setTitle(getString(R.string.exit));
            builder.setMessage(getString(R.string.sure_exit));
            builder.setPositiveButton(getString(R.string.exit), (dialog, which) -> {
                finish();
            });
            // The empty listener means Cancel only closes the dialog.
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {

            });
            builder.show();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the flag set in onCreate before teardown.
        AppState.adsPaused = false;
        if (instance == this) instance = null;
        // A stop request goes to PlayerService only when a player exists and is not set to play.
        if (PlayerService.player != null && !PlayerService.player.getPlayWhenReady()) {
            // The application context is used because this activity is being torn down; the stop
            // is requested as an action string on an explicit intent.
            Intent intent = new Intent(this.getApplicationContext(), PlayerService.class);
            intent.setAction("action.ACTION_STOP");
            startService(intent);
        }
        // The superclass teardown runs after this activity's own cleanup.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the superclass behaviour.
        super.onResume();
    }
}
