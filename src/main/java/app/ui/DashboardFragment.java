/*
 * Builds the home screen as five tabs in a ViewPager. The first four are SongListFragment lists,
 * each created with a sort key and the tab's title, and the last is an OnlineSongsFragment. The
 * titles list feeds both the pager adapter and the page-change listener, which copies the selected
 * tab's title into the MainActivity action bar. Once the tabs exist, the text views inside
 * TabLayout's tab strip get a font loaded from assets.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teltezo.oldsong.MainActivity;
import com.teltezo.oldsong.R;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment {
    public View rootView;
    public TabLayout tabLayout;
    public List<String> tabTitles;
    public FragmentManager fragmentManager;
    public Context context;

    public DashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        setHasOptionsMenu(true);
        context = getActivity();
        // The pager adds its pages through the parent fragment manager.
        fragmentManager = getParentFragmentManager();
        Log.i("FragmentDashBoard", "onCreateView: ");
        // The bar starts with the first tab's title to match the page that is shown first. After
        // that, onPageSelected keeps the two in step.
        setActionBarTitle(getString(R.string.tab_new));

        ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        tabLayout = rootView.findViewById(R.id.tab_layout);

        //initialize tab title list
        tabTitles = new ArrayList<>();

        //adding tab title
        tabTitles.add(getString(R.string.tab_new));
        tabTitles.add(getString(R.string.tab_popular));
        tabTitles.add(getString(R.string.tab_most_view));
        tabTitles.add(getString(R.string.tab_request));
        tabTitles.add(getString(R.string.tab_download));

        TabPagerAdapter adapter = new TabPagerAdapter(fragmentManager, tabTitles);
        // A limit equal to the tab count, here 5, keeps every tab's page alive while the others
        // are on screen.
        viewPager.setOffscreenPageLimit(tabTitles.size());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);

        tabLayout.setupWithViewPager(viewPager);
        // Child 0 of the TabLayout holds one view per tab. Any TextView child of a tab view gets
        // the asset font, so this has to run after setupWithViewPager has created the tabs.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j=0;j<tabsCount;j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i=0;i<tabChildsCount;i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if(tabViewChild instanceof TextView)  {
                    // apply the font from assets to the tab titles
                    Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
                    ((TextView)tabViewChild).setTypeface(font,Typeface.NORMAL);
                }
            }
        }

        return rootView;
    }

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The title comes from the same list the pager uses, so position 2 shows the
            // most-viewed title.
            setActionBarTitle(tabTitles.get(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final void setActionBarTitle(String title){
        // The cast assumes the host activity is MainActivity.
        ActionBar actionBar = ((MainActivity)context).getSupportActionBar();
        if(actionBar!=null)
        {
            actionBar.setTitle(
                    ""+title
            );
        }

    }


    public final class TabPagerAdapter extends FragmentPagerAdapter {
        public List<String> titles;

        public TabPagerAdapter(FragmentManager fm, List<String> titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * The four server tabs are song lists in their own sort order; the last tab lists the
         * downloaded songs.
         */
        @Override
        public Fragment getItem(int position) {
            // Each song tab passes its sort key and its own title, so position 1 gets "popular"
            // with the popular tab title.
            switch (position) {
                case 0:
                    return SongListFragment.newInstance("new", titles.get(position));
                case 1:
                    return SongListFragment.newInstance("popular", titles.get(position));
                case 2:
                    return SongListFragment.newInstance("most_view", titles.get(position));
                case 3:
                    return SongListFragment.newInstance("request", titles.get(position));
                default:
                    return new OnlineSongsFragment();
            }
        }
    }
}
