package com.weldelix.tumbdown.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * The app's one image loader, set up on first use, with memory and disk caching.
 */
public class ImageUtil {

    public static DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public static ImageLoader getImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited())
            loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(mDisplayOptions).build());
        return loader;
    }

    /**
     * Shows url in view; with thumbnail the loaded picture is first scaled to the screen width,
     * as the cards do for video posters, and shown only if the view still has the tag it had when
     * asked (a card rebound to another post meanwhile keeps its picture).
     */
    public static void loadImage(final Activity activity, final ImageView view, String url, boolean thumbnail) {
        if (!thumbnail) {
            getImageLoader(activity).displayImage(url, view, mDisplayOptions);
            return;
        }
        final Object tag = view.getTag();
        getImageLoader(activity).loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                if (tag == null || tag.equals(view.getTag()))
                    view.setImageBitmap(Util.getThumbnail(activity, loadedImage));
            }
        });
    }
}
