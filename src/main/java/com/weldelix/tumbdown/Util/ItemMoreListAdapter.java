package com.weldelix.tumbdown.Util;

import android.content.Context;

/**
 * A row of the More page: an app, its launcher activity, and whether it is installed.
 */
public class ItemMoreListAdapter {
    public int mIcon;
    public String mTitle;
    public String mContent;
    public String mPackage;
    public String mActivityName;

    public ItemMoreListAdapter(int icon, String title, String content, String pkg, String activityName) {
        mIcon = icon;
        mTitle = title;
        mContent = content;
        mPackage = pkg;
        mActivityName = activityName;
    }

    public boolean isInstalled(Context context) {
        return Util.isPackageInstalled(context, mPackage);
    }
}
