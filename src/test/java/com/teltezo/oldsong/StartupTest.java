package com.teltezo.oldsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.ui.DashboardFragment;

public class StartupTest extends AppTestBase {

    /** The launcher's SplashActivity moves on to MainActivity, which shows the dashboard. */
    @Test
    public void splashOpensMainActivityWithTheDashboard() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to start MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fragment shown = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.dashboard));
        assertTrue(shown instanceof DashboardFragment);
        TabLayout tabs = shown.getView().findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_new), main.getSupportActionBar().getTitle());
        ViewPager pager = shown.getView().findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
    }
}
