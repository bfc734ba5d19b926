/*
 * Hosts the three pages in a view pager whose titles also fill the navigation drawer, where
 * tapping a row moves the pager to that position. It owns the list of kept posts: it loads the
 * list from storage at creation and hands that same list to the pages. Its add and remove methods
 * change the list, refresh the Repost page's adapter and write the whole list back. Analytics
 * sessions follow onStart and onStop.
 */
package com.weldelix.tumbdown.Activity;

import android.app.ProgressDialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.weldelix.tumbdown.Adapter.DrawerListAdapter;
import com.weldelix.tumbdown.Adapter.InstagramAdapter;
import com.weldelix.tumbdown.Adapter.MoreListAdapter;
import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Util.ItemDrawerListAdapter;
import com.weldelix.tumbdown.Util.ItemMoreListAdapter;
import com.weldelix.tumbdown.Util.StoryInfo;
import com.weldelix.tumbdown.Util.Util;
import com.weldelix.tumbdown.View.SuperAwesomeCardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the Download, Repost and More pages in a pager, and a drawer that lists them.
 * It holds the kept posts that the Repost page shows.
 */
public class MainActivity extends AppCompatActivity {

    public ExpandableHeightGridView mRecyclerView;
    public LinearLayoutManager mLlm;
    public InstagramAdapter mRVAdapter;
    public ListView listview_more;
    public MoreListAdapter mMoreAdapter;

    List<StoryInfo> mStories;
    SuperAwesomeCardFragment mPage;
    ViewPager mPager;
    DrawerLayout mDrawer;
    ActionBarDrawerToggle mToggle;
    ProgressDialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mStories = Util.loadStories();

        // Titles, pager positions and drawer rows share one order, so a drawer row's position is
        // also its page's position.
        final String[] titles = {getString(R.string.title_download), getString(R.string.title_repost), getString(R.string.title_more)};
        mPager = (ViewPager) findViewById(R.id.pager);
        // all three pages stay created: the pages write their views into this activity's fields
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return SuperAwesomeCardFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        // icons needs an entry for each title, in the same order.
        int[] icons = {R.drawable.ic_download, R.drawable.ic_repost, R.drawable.ic_more};
        List<ItemDrawerListAdapter> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++)
            items.add(new ItemDrawerListAdapter(titles[i], icons[i]));
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new DrawerListAdapter(this, R.layout.item_row, items));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPager.setCurrentItem(position);
                mDrawer.closeDrawers();
            }
        });
        mToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.drawer_open, R.string.drawer_close);
        mDrawer.addDrawerListener(mToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // syncState makes the toggle icon match the drawer's current open or closed state.
        mToggle.syncState();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Called for each page the pager attaches, so mPage ends up as the last one attached
        // rather than any particular page.
        mPage = (SuperAwesomeCardFragment) fragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Shown again: the clipboard path may have kept posts meanwhile.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Relies on mPage having been set in onAttachFragment; 1 is the Repost page's position in
        // titles.
        mPage.updateData(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button to open or close the drawer; other items go
        // to the default handling.
        return mToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public List<StoryInfo> getStories() {
        // Returns the held list itself, so callers see changes made by the add and remove methods
        // below.
        return mStories;
    }

    public List<StoryInfo> getStoriesFromStorage() {
        // Replaces the held list with a fresh read, so a list taken earlier from getStories no
        // longer tracks later changes here.
        mStories = Util.loadStories();
        return mStories;
    }

    public void AddStoryInBeginning(StoryInfo si) {
        // Index 0 keeps the newest post first. mRVAdapter must already be set by the Repost page,
        // and each call rewrites the whole list to storage.
        mStories.add(0, si);
        mRVAdapter.notifyDataSetChanged();
        Util.saveStories(mStories);
    }

    public void RemoveStory(int position) {
        // position must be within the list, or remove throws; the saved file is then rewritten
        // from the remaining posts.
        mStories.remove(position);
        mRVAdapter.notifyDataSetChanged();
        Util.saveStories(mStories);
    }

    /**
     * The More page's apps, from resources.
     */
    public List<ItemMoreListAdapter> getMoreApps() {
        String[] titles = getResources().getStringArray(R.array.more_titles);
        String[] contents = getResources().getStringArray(R.array.more_contents);
        String[] packages = getResources().getStringArray(R.array.more_packages);
        String[] activities = getResources().getStringArray(R.array.more_activities);
        TypedArray icons = getResources().obtainTypedArray(R.array.more_icons);
        List<ItemMoreListAdapter> apps = new ArrayList<>();
        for (int i = 0; i < titles.length; i++)
            apps.add(new ItemMoreListAdapter(icons.getResourceId(i, 0), titles[i], contents[i], packages[i], activities[i]));
        // recycle releases the TypedArray, which must not be read afterwards.
        icons.recycle();
        return apps;
    }

    public void setOnLoading(boolean loading) {
        // A false call dismisses the dialog from the last true call, so a true call has to come
        // first.
        if (loading)
            mLoading = ProgressDialog.show(this, "", getString(R.string.downloading), true);
        else
            mLoading.dismiss();
    }

    public void setImageSaved(boolean ok, String path, boolean share, boolean shareInstagram, String caption) {
        // Shares as JPEG only when saving worked and sharing was asked for.
        if (ok && share)
            Util.shareFile(this, path, "image/jpeg", caption);
    }

    public void ShowMessageSaved(String message) {
        Util.showToast(this, message);
    }
}
