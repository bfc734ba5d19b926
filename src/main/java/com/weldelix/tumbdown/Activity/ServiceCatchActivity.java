package com.weldelix.tumbdown.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.weldelix.tumbdown.Async.DownloadStory;
import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Util.StoryInfo;
import com.weldelix.tumbdown.Util.Util;

/**
 * Opened by ClipboardMonitor with a copied post link as the "url" extra: fetches the post, then
 * shows it in RepostActivity. It closes once the fetch is over.
 */
public class ServiceCatchActivity extends Activity {

    ProgressDialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new DownloadStory(this, getIntent().getStringExtra("url"), 2).execute();
    }

    public void setOnLoading(boolean loading) {
        if (loading) {
            mLoading = ProgressDialog.show(this, "", getString(R.string.downloading), true);
        } else {
            mLoading.dismiss();
            finish();
        }
    }

    public void prepare(StoryInfo si) {
        Intent intent = new Intent(this, RepostActivity.class);
        intent.putExtra("StoryInfo", si);
        intent.putExtra("OriginalCall", 2);
        startActivity(intent);
        finish();
    }

    public void setImageSaved(boolean ok, String path, boolean share, boolean shareInstagram, String caption) {
        if (ok && share)
            Util.shareFile(this, path, "image/jpeg", caption);
    }
}
