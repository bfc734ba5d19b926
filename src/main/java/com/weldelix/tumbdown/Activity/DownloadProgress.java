package com.weldelix.tumbdown.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Downloads the media at the "path" extra into the app folder with a progress bar, then says
 * where it is; with the "repost" extra it then shares the file with the "caption" extra.
 * It finishes when done or when the download fails.
 */
public class DownloadProgress extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String path = getIntent().getStringExtra("path");
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getString(R.string.downloading));
        dialog.setCancelable(false);
        dialog.show();

        new AsyncHttpClient().get(path, new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (totalSize > 0)
                    dialog.setProgress((int) (bytesWritten * 100 / totalSize));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                dialog.dismiss();
                Util.showToast(DownloadProgress.this, getString(R.string.error) + ": " + throwable.getMessage());
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                dialog.dismiss();
                String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_TILoader."
                        + MimeTypeMap.getFileExtensionFromUrl(path);
                String saved = Util.getAppDataPath() + name;
                try {
                    new File(Util.getAppDataPath()).mkdirs();
                    Util.copyFile(file, saved);
                } catch (IOException e) {
                    onFailure(statusCode, headers, e, file);
                    return;
                }
                Util.showToast(DownloadProgress.this, getString(R.string.media_saved) + " " + saved);
                if (getIntent().hasExtra("repost")) {
                    String type = URLConnection.guessContentTypeFromName(name);
                    Util.shareFile(DownloadProgress.this, saved, type == null ? "*/*" : type, getIntent().getStringExtra("caption"));
                }
                finish();
            }
        });
    }
}
