/*
 * Displays the picture at the "url" extra full screen, on a black background, in a plain image
 * view.
 */
package com.weldelix.tumbdown.Activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.weldelix.tumbdown.Util.ImageUtil;

/**
 * Shows the picture at the "url" extra full screen.
 */
public class SingleTouchImageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        setContentView(image);
        // Uses the shared loader, which is set up on first use, with its memory and disk caching.
        ImageUtil.getImageLoader(this).displayImage(getIntent().getStringExtra("url"), image, ImageUtil.mDisplayOptions);
    }
}
