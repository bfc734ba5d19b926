/*
 * Saves the media at the "path" extra into the app folder under a new time-stamped name, while a
 * horizontal progress dialog shows the percentage. The HTTP client's file handler writes the bytes
 * and reports progress, success or failure. Success shows the saved path and, if a "repost" extra
 * is present, opens a share chooser for the file with the "caption" extra. Failure deletes the
 * partly written file and shows the error. Both outcomes dismiss the dialog and finish the
 * activity.
 */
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
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Downloads the media at the "path" extra straight into the app folder with a progress bar, then
 * says where it is; with the "repost" extra it then shares the file with the "caption" extra.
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
        // Not cancelable, so the dialog stays up until one of the two callbacks below dismisses
        // it.
        dialog.setCancelable(false);
        dialog.show();

        // The extension comes from the URL, and the share step later guesses the MIME type from
        // it.
        final String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_TILoader."
                + MimeTypeMap.getFileExtensionFromUrl(path);
        final String saved = Util.getAppDataPath() + name;
        new AsyncHttpClient().get(path, new FileAsyncHttpResponseHandler(new File(saved)) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // totalSize is not positive when the length is unknown, and the bar then stays
                // where it is. For 512 of 2048 bytes this gives 512 * 100 / 2048 = 25, computed in
                // long before the cast.
                if (totalSize > 0)
                    dialog.setProgress((int) (bytesWritten * 100 / totalSize));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                dialog.dismiss();
                // Removes the partly written target file.
                deleteTargetFile();
                Util.showToast(DownloadProgress.this, getString(R.string.error) + ": " + throwable.getMessage());
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                dialog.dismiss();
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
