package com.weldelix.tumbdown.Util;

/**
 * A drawer row: the page title and its icon.
 */
public class ItemDrawerListAdapter {
    public String mTitle;
    public int mIcon;

    public ItemDrawerListAdapter(String title, int icon) {
        mTitle = title;
        mIcon = icon;
    }
}
