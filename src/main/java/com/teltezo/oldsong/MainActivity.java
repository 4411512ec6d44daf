package com.teltezo.oldsong;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import h.b.k.i_2;
import h.n.a.j_2;
import h.n.a.k_2;
import h.n.a.s;

import app.ui.AlbumsByProductionFragment;
import app.ui.DashboardFragment;
import app.ui.ProductionFragment;
import app.data.AppState;

import java.util.EventListener;

public class MainActivity extends BaseActivity implements NavigationView.a, EventListener {

    /**
     * Holds the most recently created MainActivity.
     */
    public static MainActivity instance;

    public j_2 fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        FrameLayout content_frame = findViewById(R.id.content_frame);

        getLayoutInflater().inflate(R.layout.content_main, content_frame);

        // Set for as long as this activity exists; onDestroy clears it again.
        AppState.adsPaused = true;

        playerController.setupWindow(getWindow());

        fragmentManager = o();

        navigationView.setNavigationItemSelectedListener(this);

        Fragment fragment=new DashboardFragment();
        String fragmentName = getResources().getString(R.string.dashboard);
        // The dashboard name takes the replace branch of showFragment, so the first screen is not
        // put on the back stack.
        showFragment(fragment, fragmentName);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * fragmentName is the fragment's tag, its back stack name and the toolbar title, and it must
     * not be null. Any name other than the dashboard string keeps the current fragment hidden
     * underneath.
     */
    public void showFragment(Fragment fragment, String fragmentName){
        // pop every back stack entry
        for (int i = 0; i < fragmentManager.c(); i++) {
            fragmentManager.f();
        }
        h.n.a.a fragmentTransaction = new h.n.a.a((k_2) fragmentManager);
        // open transition
        fragmentTransaction.f = 4097;

        if (!fragmentName.equals(getString(R.string.dashboard))) {
            // hide the current fragment and add the new one on the back stack
            Fragment currentFragment = (Fragment) fragmentManager.e().get(fragmentManager.c());
            k_2 currentManager = currentFragment.s_2;
            // A fragment owned by another manager cannot be hidden here, so this throws before
            // anything is committed.
            if (currentManager != null && currentManager != fragmentTransaction.s) {
                throw new IllegalStateException("Cannot hide Fragment attached to a different FragmentManager. Fragment "
                        + currentFragment.toString() + " is already attached to a FragmentManager.");
            }
            fragmentTransaction.b(new s.a(4, currentFragment));
            fragmentTransaction.d(R.id.fragment, fragment, fragmentName, 1);
            if (!fragmentTransaction.i_4) {
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
            fragmentTransaction.h_4 = true;
            fragmentTransaction.j = fragmentName;
        } else {
            // the dashboard replaces the container content
            fragmentTransaction.d(R.id.fragment, fragment, fragmentName, 2);
        }
        fragmentTransaction.c();
        // The title update is skipped when t() returns null.
        if (t() != null) t().q(fragmentName);

        // An expanded sliding panel is collapsed so it does not cover the screen just shown.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        // close the drawer if it is open
        if (drawer.n(Gravity.START)) {
            drawer.b(Gravity.START);
        }
        else if (this.playerPanel != null && this.playerPanel.isShowing()) {
            this.playerPanel.dismiss();
        }
        else if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else if (fragmentManager.c() != 0) {
            // in here is for none of dashboard Fragment
            String tempTitle = null;
            boolean isProduction = true;
            if (fragmentManager.b(getString(R.string.production)) instanceof ProductionFragment) {
                tempTitle = getString(R.string.tab_new);
            } else if (fragmentManager.b("production_album") instanceof AlbumsByProductionFragment) {
                showFragment(new ProductionFragment(), getString(R.string.production));
                // showFragment has already set the title, so the menu and title reset below is
                // skipped.
                isProduction = false;
            } else {
                tempTitle = ((Fragment) fragmentManager.e().get(fragmentManager.c())).y;
            }
            if (isProduction) {
                navigationView.setCheckedItem(R.id.nav_home);
                if (t() != null) {
                    // A null or empty title falls back to the "new" tab label.
                    t().q((tempTitle == null || tempTitle.equals("")) ? getString(R.string.tab_new) : tempTitle);
                }
                navigationHelper.a();
            }
        }
        else {
            i_2.a builder;
            // The ThemeDialog style is applied only on API 21 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new i_2.a(this, R.style.ThemeDialog);
            } else {
                builder = new i_2.a(this);
            }

            // exit dialog: title, message and positive button
            builder.a.f = getString(R.string.exit);
            builder.a.h = getString(R.string.sure_exit);
            builder.a.i = getString(R.string.exit);
            // Only the positive button finishes the activity; the cancel handler is empty.
            builder.a.j = (dialog, which) -> {
                finish();
            };
            builder.b(getString(R.string.cancel), (dialog, which) -> {

            });
            builder.c();
        }
    }

    @Override
    public void onDestroy() {
        AppState.adsPaused = false;
        // A stop request goes to PlayerService only when a player exists and its f() returns
        // false.
        if (PlayerService.player != null && !PlayerService.player.f()) {
            Intent intent = new Intent(this.getApplicationContext(), PlayerService.class);
            intent.setAction("action.ACTION_STOP");
            startService(intent);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
