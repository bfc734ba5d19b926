/*
 * Tests the story cards that MainActivity lists from saved stories, against the local post host
 * that Posts starts. Each test saves stories through Util, builds MainActivity with start(), then
 * taps views inside a card. It then checks the started intent, the toast, the written file or the
 * playback state. Cards are addressed by index through view(), offset by n, so the extra posts
 * passed to start() sit at negative indices. Saving and downloading report back later, so the
 * helpers wait with Posts.waitFor, which idles the main looper until a toast, intent or drawable
 * appears.
 */
package com.weldelix.tumbdown;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.weldelix.tumbdown.Activity.DownloadProgress;
import com.weldelix.tumbdown.Activity.MainActivity;
import com.weldelix.tumbdown.Activity.SingleTouchImageViewActivity;
import com.weldelix.tumbdown.Adapter.InstagramAdapter;
import com.weldelix.tumbdown.Util.StoryInfo;
import com.weldelix.tumbdown.Util.Util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make decoded bitmaps carry real sizes and pixels, which the height and width
 * checks below read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsTest {
    String media;
    MainActivity main;
    /**
     * Number of extra posts passed to start(); view() adds it to the card index.
     */
    int n;

    @Before
    public void host() throws Exception {
        // Posts.start returns the stored base after its first call, so the host and its files are
        // set up once for all tests.
        media = Posts.start();
    }

    // kept: picture, video (caption "Waves"), audio, with extra posts on top
    void start(StoryInfo... top) throws Exception {
        // The newest story shows first, so saving audio first and picture last gives the order
        // picture, video, audio from the top.
        Util.AddAndSaveStory(Util.GetStory(null, Posts.AUDIO));
        StoryInfo v = Util.GetStory(null, Posts.VIDEO);
        // shareSendsSavedPictureAndDownloadedVideo checks that this caption travels as the shared
        // text.
        v.caption = "Waves";
        Util.AddAndSaveStory(v);
        Util.AddAndSaveStory(Util.GetStory(null, Posts.PICTURE));
        // Saved after the three, so these come above them; with two extras, card -1 is the first
        // extra and card -2 the second.
        for (StoryInfo s : top)
            Util.AddAndSaveStory(s);
        n = top.length;
        // setup() runs create, start and resume, so the adapter is filled from the saved stories
        // before any test looks at children.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    StoryInfo post(String photo) {
        StoryInfo s = new StoryInfo();
        // Appending a query such as "?video" gives a new link to the same file, so the image
        // loader treats it as a separate image.
        s.photoHQ = media + photo;
        s.isStory = true;
        return s;
    }

    View view(int card, int id) {
        // With n = 1, card 0 is child 1 (the picture post) and card -1 is child 0.
        return main.mRecyclerView.getChildAt(n + card).findViewById(id);
    }

    View tap(int card, int id) {
        View v = view(card, id);
        v.performClick();
        return v;
    }

    String toast(int card, int id) throws Exception {
        // Clearing first keeps a toast from an earlier step from ending the wait.
        ShadowToast.reset();
        tap(card, id);
        Posts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    File saved() {
        // Takes the path after "Media saved in " in the latest toast, e.g. "Media saved in
        // /a/b.jpg" gives /a/b.jpg; any other toast text throws.
        return new File(ShadowToast.getTextOfLatestToast().split("Media saved in ")[1]);
    }

    String image(File f) {
        // The options are filled with the file's type and width, giving strings like "image/jpeg
        // 400".
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.decodeFile(f.getPath(), o);
        return o.outMimeType + " " + o.outWidth;
    }

    Intent shared(Activity a) throws Exception {
        // Share goes through a chooser; the send intent it wraps carries the type, stream and
        // text.
        Intent c = Posts.next(a);
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        return c.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    DownloadProgress run(Intent i) throws Exception {
        DownloadProgress d = Robolectric.buildActivity(DownloadProgress.class, i).setup().get();
        // DownloadProgress finishes itself when done, so finishing marks the end of the download
        // and its toast.
        Posts.waitFor(() -> d.isFinishing());
        return d;
    }

    @Test
    public void cardsShowAndOpenMedia() throws Exception {
        start();
        assertEquals(3, main.mRecyclerView.getChildCount());
        ImageView pic = (ImageView) view(0, R.id.inst_picture);
        // The card's bitmap is a smaller copy of the 400x300 picture, so a height of 240 shows the
        // thumbnail has arrived.
        Posts.waitFor(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight() == 240);
        pic.performClick();
        Intent i = Posts.next(main);
        assertEquals(media + "pic.jpg", i.getStringExtra("url"));
        // Opening the full-screen activity with the tapped intent checks that it loads the url it
        // was given.
        Activity full = Robolectric.buildActivity(SingleTouchImageViewActivity.class, i).setup().get();
        ImageView shown = (ImageView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        Posts.waitFor(() -> shown.getDrawable() != null);

        VideoView video = (VideoView) view(1, R.id.inst_video);
        View poster = tap(1, R.id.inst_picture);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, poster.getVisibility());
        // Until the video is laid out it has no size, and the touch would miss it.
        Posts.waitFor(() -> video.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        // A down and an up 9 pixels inside the video, sent through its parent, act as a tap that
        // pauses playback and brings the poster back.
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            ((View) video.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, a, video.getLeft() + 9, video.getTop() + 9, 0));
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, poster.getVisibility());
        assertEquals(View.GONE, video.getVisibility());
        tap(1, R.id.inst_picture); // the poster tap right after a pause keeps it paused, the next plays
        assertFalse(video.isPlaying());
        tap(1, R.id.inst_picture);
        assertTrue(video.isPlaying());

        // The audio card hands the mp3 link to an outside player instead of playing it in place.
        tap(2, R.id.inst_picture);
        i = Posts.next(main);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("audio/*", i.getType());
        assertEquals(media + "song.mp3", i.getDataString());
    }

    @Test
    public void lateThumbnailLeavesReboundCardAlone() throws Exception {
        start();
        StoryInfo video = post("pic.jpg?video");
        video.isVideo = true;
        video.videoHQ = media + "clip.mp4";
        // Index 2 of the saved stories is the audio post, which start() saved first.
        List<StoryInfo> posts = Arrays.asList(post("pic.jpg?picture"), video, main.getStories().get(2));
        InstagramAdapter a = new InstagramAdapter(main, posts);
        for (int p = 0; p < 2; p++) {
            String late = posts.get(p).photoHQ;
            InstagramAdapter.InstagramViewHolder h = a.onCreateViewHolder(main.mRecyclerView, 0);
            ImageView pic = h.itemView.findViewById(R.id.inst_picture);
            a.onBindViewHolder(h, p);
            a.onBindViewHolder(h, 2); // rebound to the audio post while the thumbnail loads
            Drawable audio = pic.getDrawable();
            // Waits until the first post's image is in the loader's memory cache, meaning its load
            // has completed.
            Posts.waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(late, ImageLoader.getInstance().getMemoryCache()).isEmpty());
            // The pause and idle let any display step posted to the main looper run before the
            // check.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(audio, pic.getDrawable());
        }
    }

    @Test
    public void saveWritesPictureGifAndDownloadsVideo() throws Exception {
        start(post("anim.gif"));
        // The picture card writes the full 400-wide JPEG, not the thumbnail.
        toast(0, R.id.save);
        assertEquals("image/jpeg 400", image(saved()));
        // Card -1 is the GIF post; it is kept as a GIF at its own 40-pixel width.
        toast(-1, R.id.save);
        assertTrue(saved().getName().endsWith(".gif"));
        assertEquals("image/gif 40", image(saved()));

        // Video is not written here; the card starts DownloadProgress with the media link, which
        // writes all 4096 bytes of clip.mp4.
        tap(1, R.id.save);
        Intent i = Posts.next(main);
        assertEquals(media + "clip.mp4", i.getStringExtra("path"));
        run(i);
        assertEquals(4096, saved().length());
        tap(2, R.id.save);
        assertEquals(media + "song.mp3", Posts.next(main).getStringExtra("path"));
    }

    @Test
    public void shareSendsSavedPictureAndDownloadedVideo() throws Exception {
        start();
        // The thumbnail must be shown first, since share sends the card's picture.
        Posts.waitFor(() -> ((BitmapDrawable) ((ImageView) view(0, R.id.inst_picture)).getDrawable()).getBitmap().getHeight() == 240);
        tap(0, R.id.share);
        Intent s = shared(main);
        assertEquals("image/jpeg", s.getType());
        // The shared file is 320 wide rather than the 400 of the original.
        assertEquals("image/jpeg 320", image(new File(s.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath())));
        assertTrue(s.getStringExtra(Intent.EXTRA_TEXT).endsWith("Sunset & sea"));

        tap(1, R.id.share);
        // For video, DownloadProgress downloads first and then opens the chooser itself, with the
        // file named in its toast as the stream.
        DownloadProgress d = run(Posts.next(main));
        s = shared(d);
        assertEquals("video/mp4", s.getType());
        assertEquals(saved(), new File(s.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()));
        assertEquals("Waves", s.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteRemovesCardForGood() throws Exception {
        start();
        tap(0, R.id.delete);
        Posts.waitFor(() -> main.mRecyclerView.getChildCount() == 2);
        // A fresh activity reads the saved list again, so two cards there show that the deletion
        // was written to storage.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, main.mRecyclerView.getChildCount());
        assertTrue(main.getStories().get(0).isVideo);
    }

    @Test
    public void downloadProgressSavesWithProgress() throws Exception {
        // Started with only a path, as the cards do for save.
        DownloadProgress d = run(new Intent().putExtra("path", media + "song.mp3"));
        ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, p.getProgress());
        assertFalse(p.isShowing());
        assertTrue(saved().getName().endsWith(".mp3"));
        assertEquals(2048, saved().length());
        // Without a repost extra, nothing is started after the download.
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void missingOrBadMediaSaysError() throws Exception {
        // gone.jpg does not exist on the host, and song.mp3?.jpg serves mp3 bytes under a .jpg
        // name.
        start(post("gone.jpg"), post("song.mp3?.jpg"));
        assertEquals("Error", toast(-1, R.id.save));
        assertEquals("Error", toast(-2, R.id.save));
        // A failed download reports its error with detail after "Error: ".
        run(new Intent().putExtra("path", media + "gone.mp4"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // The app folder holds only stories.json, so none of the failed saves or the failed
        // download left a file behind.
        assertArrayEquals(new String[]{"stories.json"}, new File(Util.getAppDataPath()).list());
    }
}
