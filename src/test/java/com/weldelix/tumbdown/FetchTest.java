/*
 * Tests how post pages become stories and how pasted or kept links reach MainActivity's list.
 * Util.GetStory fetches a post link through the local host, which Posts.start sets as the HTTP
 * proxy, and reads the page's meta tags. Util.IsValidUrl decides which text counts as a post link.
 * The paste tests click the paste button and run the main looper until either a toast appears or
 * the story list grows. Later activities reload the list from storage to show what was saved.
 */
package com.weldelix.tumbdown;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.weldelix.tumbdown.Activity.MainActivity;
import com.weldelix.tumbdown.Activity.RepostActivity;
import com.weldelix.tumbdown.Activity.ServiceCatchActivity;
import com.weldelix.tumbdown.Activity.SplashScreen;
import com.weldelix.tumbdown.Util.StoryInfo;
import com.weldelix.tumbdown.Util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give real pixel colours for the thumbnail check in red().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FetchTest {

    @Test
    public void getStoryReadsMetaTags() throws Exception {
        String media = Posts.start();
        StoryInfo si = Util.GetStory(null, Posts.PICTURE);
        assertEquals(media + "pic.jpg", si.photoHQ);
        // The page writes "&amp;", and the caption holds the decoded "&".
        assertEquals("Sunset & sea", si.caption);
        assertEquals("alice", si.username);
        // The page's icon href is "/media/avatar.png"; it is resolved against the post's own host,
        // not the media server.
        assertEquals("http://someblog.tumblr.com/media/avatar.png", si.userPhoto);
        assertTrue(si.isStory);
        // No page exists for post 99, so no story is returned.
        assertNull(Util.GetStory(null, Posts.MISSING));
        // Post 2 puts content before property and single-quotes its image tag, and both still
        // parse.
        si = Util.GetStory(null, Posts.VIDEO);
        assertEquals(media + "clip.mp4", si.videoHQ);
        assertEquals(media + "pic.jpg", si.photoHQ);
        assertTrue(si.isVideo && !si.isAudio && si.userPhoto == null && si.username == null);
        si = Util.GetStory(null, Posts.AUDIO);
        assertEquals(media + "song.mp3", si.audioUrl);
        assertEquals("bob", si.username);
        assertTrue(si.isAudio && !si.isVideo && si.photoHQ == null);
        // A page with only a description still gives a story, with no media links.
        si = Util.GetStory(null, Posts.NO_MEDIA);
        assertEquals("Just text", si.caption);
        assertTrue(si.isStory && si.photoHQ == null && si.videoHQ == null && si.audioUrl == null);
    }

    @Test
    public void isValidUrlTakesOnlyPostLinks() {
        // These cases show that vine and instagram links must start the text, while a tumblr post
        // link with a blog subdomain may sit anywhere in it.
        for (String u : new String[]{"https://vine.co/v/a", "http://www.vine.co/v/a", "https://www.instagram.com/p/a",
                "http://instagram.com/p/a", "https://b.tumblr.com/post/1", "see b.tumblr.com/post/1"})
            assertTrue(u, Util.IsValidUrl(u));
        // Matching is case-sensitive, and a leading space, the m. subdomain or a tumblr link
        // without a blog name each fail.
        for (String u : new String[]{null, "", "http://example.com/p/a", "https://vine.co/x/a", "ftp://vine.co/v/a",
                " https://vine.co/v/a", "https://m.instagram.com/p/a", "HTTPS://VINE.CO/V/a", "https://tumblr.com/blog/1"})
            assertFalse(u, Util.IsValidUrl(u));
    }

    @Test
    public void pastedLinksFillTheRepostPage() throws Exception {
        Posts.start();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash screen's next intent opens MainActivity the way a launch would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // With nothing on the clipboard, the paste is refused and the field stays empty.
        assertEquals(main.getString(R.string.url_no_valid), paste(main, null));
        assertEquals("", ((EditText) main.findViewById(R.id.url_insta)).getText().toString());
        assertEquals(main.getString(R.string.url_no_valid), paste(main, "http://example.com/post/1"));
        // A null result means the story was added without a toast.
        assertNull(paste(main, Posts.PICTURE));
        assertNull(paste(main, Posts.VIDEO));
        // The progress dialog shown while fetching is closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.unavailable_private_content), paste(main, Posts.NO_MEDIA));
        assertEquals(main.getString(R.string.error), paste(main, Posts.MISSING));
        final RecyclerView list = main.mRecyclerView;
        // Only the picture and video pastes added stories; the others were refused or failed.
        assertEquals(2, list.getAdapter().getItemCount());
        // The last pasted post shows first.
        assertTrue(main.getStories().get(0).isVideo);
        // Both thumbnails come from the red pic.jpg, the video using it as its poster image.
        Posts.waitFor(() -> red(list, 0) && red(list, 1));
        // A new activity reloads from storage, so the two posts and their fields were saved.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, again.mRecyclerView.getAdapter().getItemCount());
        StoryInfo v = again.getStories().get(0), p = again.getStories().get(1);
        assertTrue(v.videoHQ.endsWith("clip.mp4") && v.isVideo && v.username == null);
        assertTrue(p.photoHQ.endsWith("pic.jpg") && !p.isVideo && "alice".equals(p.username));
    }

    /**
     * Returns the toast text, or null when the list grew with no toast; a null link leaves the
     * clipboard unchanged.
     */
    static String paste(MainActivity m, String link) throws Exception {
        ShadowToast.reset();
        if (link != null)
            ((ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", link));
        int n = m.getStories().size();
        m.findViewById(R.id.paste_insta).performClick();
        Posts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || m.getStories().size() > n);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads pixel (5, 5) of the row's picture; a row not laid out or a non-bitmap drawable gives
     * 0, which fails the check, so waitFor keeps going.
     */
    static boolean red(RecyclerView list, int i) {
        View row = list.getLayoutManager().findViewByPosition(i);
        Drawable d = row == null ? null : ((ImageView) row.findViewById(R.id.inst_picture)).getDrawable();
        int c = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(5, 5) : 0;
        return Color.red(c) > 200 && Color.green(c) < 60;
    }

    @Test
    public void postsKeptWhileStoppedShowOnRestart() throws Exception {
        Posts.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        Util.AddAndSaveStory(Util.GetStory(null, Posts.AUDIO));
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob", c.get().getStories().get(0).username);
        assertEquals(1, c.get().mRecyclerView.getChildCount());
    }

    @Test
    public void mainShownAgainAfterClipboardPathKeepsItsOwnList() throws Exception {
        Posts.start();
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ServiceCatchActivity sc = Robolectric.buildActivity(ServiceCatchActivity.class, new Intent().putExtra("url", Posts.PICTURE)).setup().get();
        RepostActivity r = Robolectric.buildActivity(RepostActivity.class, Posts.next(sc)).setup().get();
        r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainActivity b = Robolectric.buildActivity(MainActivity.class, shadowOf(r).getNextStartedActivity()).setup().pause().stop().destroy().get();
        a.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.get().mRecyclerView.getAdapter().getItemCount());
        assertNull(paste(a.get(), Posts.VIDEO));
        assertEquals(2, a.get().mRecyclerView.getAdapter().getItemCount());
        assertTrue(a.get().getStories().get(0).isVideo);
        assertEquals(1, b.getStories().size());
    }
}
