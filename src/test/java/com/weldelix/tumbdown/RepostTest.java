/*
 * Tests RepostActivity, which shows one story, can draw the author as a band on one edge of the
 * picture, and saves or shares the media. Stories come from post(), which starts the local host
 * and fetches a page. open() passes the story with an OriginalCall value; with 2, the clipboard
 * path, the back key returns to MainActivity. The overlay tests read pixels: the picture is red,
 * and band() samples the middle of each edge to tell picture, light band and dark band apart.
 * Saves and shares report through toasts, read by toast(), or by starting DownloadProgress or a
 * chooser.
 */
package com.weldelix.tumbdown;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import com.weldelix.tumbdown.Activity.*;
import com.weldelix.tumbdown.Service.ClipboardMonitor;
import com.weldelix.tumbdown.Util.StoryInfo;
import com.weldelix.tumbdown.Util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make bitmaps carry real pixels for band() and light().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepostTest {
  Application app = RuntimeEnvironment.getApplication();
  String media;
  /**
   * A back key press, passed straight to onKeyDown.
   */
  static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

  StoryInfo post(String link) throws Exception {
    // Also sets media, so a test can use media only after calling post once.
    media = Posts.start();
    return Util.GetStory(null, link);
  }

  RepostActivity open(StoryInfo si, int call) {
    return Robolectric.buildActivity(RepostActivity.class, new Intent(app, RepostActivity.class)
        .putExtra("StoryInfo", si).putExtra("OriginalCall", call)).setup().get();
  }

  RepostActivity loaded(StoryInfo si, int call) throws Exception {
    RepostActivity a = open(si, call);
    Posts.waitFor(() -> shown(a) != null);
    return a;
  }

  static Bitmap shown(Activity a) {
    Drawable d = ((ImageView) a.findViewById(R.id.media_picture)).getDrawable();
    // Null while the view holds a non-bitmap drawable, so waiting on it ends only once a picture
    // is shown.
    return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
  }

  // the up arrow's lightest pixel
  static boolean light(Drawable d) {
    Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
    d.setBounds(0, 0, 48, 48);
    d.draw(new Canvas(b));
    int max = 0;
    for (int x = 0; x < 48; x++)
      for (int y = 0; y < 48; y++)
        if (Color.alpha(b.getPixel(x, y)) > 128) max = Math.max(max, Color.red(b.getPixel(x, y)));
    return max > 200;
  }

  static void click(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  static String toast() throws Exception {
    Posts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    String t = ShadowToast.getTextOfLatestToast().toString();
    // Resetting lets the next call wait for a fresh toast rather than return this one.
    ShadowToast.reset();
    return t;
  }

  // the band is at pos (3 left, 4 right, 5 bottom, 6 top), the red picture at the other places
  static void band(Bitmap b, int pos, boolean dark) {
    int w = b.getWidth(), h = b.getHeight();
    // Points one or two pixels inside the middle of the left, right, bottom and top edges,
    // matching pos 3 to 6 through index p - 3.
    int[][] at = {{1, h / 2}, {w - 2, h / 2}, {w / 2, h - 2}, {w / 2, 1}};
    for (int p = 3; p < 7; p++) {
      int c = b.getPixel(at[p - 3][0], at[p - 3][1]);
      // Green above 150 reads as light, red below 100 as dark, anything else as the red picture;
      // e.g. with pos 4, only the right-edge point may be band.
      assertEquals(p != pos ? "picture" : dark ? "dark" : "light", Color.green(c) > 150 ? "light" : Color.red(c) < 100 ? "dark" : "picture");
    }
  }

  // clicks Left (it says wait) until picture and avatar have loaded
  static Bitmap placeLeft(RepostActivity a) throws Exception {
    Bitmap pic = shown(a);
    // Left toasts a wait message until picture and avatar are in, so clicks repeat until the shown
    // bitmap is a new object.
    Posts.waitFor(() -> { click(a, R.id.position_left); return shown(a) != pic; });
    band(shown(a), 3, false);
    // The untouched bitmap is returned so callers can check that removing the author brings it
    // back.
    return pic;
  }

  Intent copy(ClipData clip) throws Exception {
    ((ClipboardManager) app.getSystemService("clipboard")).setPrimaryClip(clip);
    Posts.waitFor(() -> true);
    // The activity started by ClipboardMonitor for this clip, or null when it ignored the clip.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void clipboardLinkOpensRepostAndIsKept() throws Exception {
    post(Posts.PICTURE);
    // Creating the service makes it listen to the clipboard.
    Robolectric.buildService(ClipboardMonitor.class).create();
    Intent i = copy(ClipData.newPlainText("", Posts.PICTURE));
    assertEquals(Posts.PICTURE, i.getStringExtra("url"));
    Activity sc = Robolectric.buildActivity(ServiceCatchActivity.class, i).setup().get();
    RepostActivity a = Robolectric.buildActivity(RepostActivity.class, Posts.next(sc)).setup().get();
    Posts.waitFor(() -> shown(a) != null);
    // ServiceCatchActivity hands over to RepostActivity and closes.
    assertTrue(sc.isFinishing());
    // The clipped post is also saved to the story list.
    assertEquals(media + "pic.jpg", Util.loadStories().get(0).photoHQ);
  }

  @Test
  public void otherClipsAndClipAfterShareSkipped() throws Exception {
    Robolectric.buildService(ClipboardMonitor.class).create();
    // A link that IsValidUrl rejects starts nothing.
    assertNull(copy(ClipData.newPlainText("", "http://example.com/post/1")));
    // A raw URI clip counts as well as plain text.
    assertEquals("https://instagram.com/p/x", copy(ClipData.newRawUri("", Uri.parse("https://instagram.com/p/x"))).getStringExtra("url"));
    RepostActivity v = open(post(Posts.VIDEO), 0);
    click(v, R.id.share);
    Posts.next(v);
    // The first clip after a share is skipped; the next one is handled.
    assertNull(copy(ClipData.newPlainText("", Posts.PICTURE)));
    assertNotNull(copy(ClipData.newPlainText("", Posts.PICTURE)));
    Activity sc = Robolectric.buildActivity(ServiceCatchActivity.class, new Intent().putExtra("url", Posts.MISSING)).setup().get();
    // A failed fetch toasts "Error", closes without starting anything and saves no story.
    assertEquals("Error", toast());
    assertTrue(sc.isFinishing());
    assertNull(shadowOf(sc).getNextStartedActivity());
    assertTrue(Util.loadStories().isEmpty());
  }

  @Test
  public void backFromClipboardReturnsToMain() throws Exception {
    RepostActivity a = loaded(post(Posts.PICTURE), 2);
    // The full 400-wide picture is shown, not a smaller copy.
    assertEquals(400, shown(a).getWidth());
    a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
    assertEquals(MainActivity.class.getName(), Posts.next(a).getComponent().getClassName());
    assertTrue(a.isFinishing());
  }

  @Test
  public void upAndBackOtherwiseFinishMediaKindsShow() throws Exception {
    // Runs with OriginalCall 0 and 2; only 2 starts an activity when leaving.
    for (int call = 0; call < 3; call += 2) {
      RepostActivity a = open(post(Posts.AUDIO), call);
      // Audio shows the app's audio drawable in place of a picture.
      assertEquals(R.drawable.audio, shadowOf(((ImageView) a.findViewById(R.id.media_picture)).getDrawable()).getCreatedFromResId());
      ViewGroup bar = a.findViewById(R.id.tool_bar);
      assertTrue(light(((android.support.v7.widget.Toolbar) bar).getNavigationIcon()));
      for (int i = 0; i < bar.getChildCount(); i++)
        if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
      assertTrue(a.isFinishing());
      assertEquals(call == 2, shadowOf(a).getNextStartedActivity() != null);
    }
    RepostActivity v = loaded(post(Posts.VIDEO), 0);
    // For video, the author row and the video view stay hidden.
    assertEquals(View.GONE, v.findViewById(R.id.author_layout).getVisibility());
    assertEquals(View.GONE, v.findViewById(R.id.media_video).getVisibility());
    v.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
    assertTrue(v.isFinishing());
    assertNull(shadowOf(v).getNextStartedActivity());
  }

  @Test
  public void authorButtonsPlaceAuthor() throws Exception {
    RepostActivity a = loaded(post(Posts.PICTURE), 0);
    Bitmap pic = placeLeft(a);
    // Each step clicks a button and names the edge the band must then be on; style_light turns the
    // band light, and it stays light after the move to the top.
    int[][] steps = {{R.id.style_dark, 3}, {R.id.position_right, 4}, {R.id.position_bottom, 5}, {R.id.style_light, 5}, {R.id.position_top, 6}};
    for (int[] s : steps) {
      click(a, s[0]);
      band(shown(a), s[1], s[1] < 6 && s[0] != R.id.style_light);
    }
    click(a, R.id.no_author_im);
    // Removing the author gives back the very bitmap first shown.
    assertSame(pic, shown(a));
  }

  @Test
  public void authorPopupItemsPlaceAuthor() throws Exception {
    RepostActivity a = loaded(post(Posts.PICTURE), 0);
    Bitmap pic = shown(a);
    View author = a.findViewById(R.id.author);
    // The author view is hidden at first and is shown here by hand so it can be clicked.
    assertEquals(View.GONE, author.getVisibility());
    author.setVisibility(View.VISIBLE);
    // Clicks repeat until the popup appears, since early clicks only toast a wait message.
    Posts.waitFor(() -> { author.performClick(); return shadowOf(app).getLatestPopupWindow() != null; });
    assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
    // item, band place, dark
    int[][] steps = {{4, 3, 0}, {1, 3, 1}, {5, 4, 1}, {2, 5, 1}, {0, 5, 0}, {3, 6, 0}};
    // Going by the steps, item 4 places the band left, items 1 and 0 make it dark and light, and
    // items 5, 2 and 3 move it right, bottom and top.
    for (int[] s : steps) {
      items.getChildAt(s[0]).performClick();
      band(shown(a), s[1], s[2] == 1);
    }
    // Item 6 removes the author.
    items.getChildAt(6).performClick();
    assertSame(pic, shown(a));
  }

  @Test
  public void authorRefusedOnVideoAndBeforeLoad() throws Exception {
    RepostActivity v = open(post(Posts.VIDEO), 0);
    StoryInfo none = post(Posts.PICTURE);
    // none.jpg is not on the host, so the picture never loads.
    none.photoHQ = media + "none.jpg";
    for (RepostActivity a : new RepostActivity[]{v, open(none, 0)})
      for (int id : new int[]{R.id.position_left, R.id.author}) {
        a.findViewById(id).setVisibility(View.VISIBLE);
        click(a, id);
        // Each refused click shows exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // Video is refused outright; a picture that has not loaded gets a wait message.
        assertEquals(a == v ? "Not supported yet for video" : "Please wait until the media has loaded", toast());
      }
  }

  @Test
  public void saveWritesJpegAndSaysWhere() throws Exception {
    click(open(post(Posts.PICTURE), 0), R.id.save);
    String t = toast();
    // The toast names the saved file after the 15 characters of "Media saved in ", hence
    // substring(15) below.
    assertTrue(t.startsWith("Media saved in " + Util.getAppDataPath()));
    assertEquals(400, BitmapFactory.decodeFile(t.substring(15)).getWidth());
    // The file starts with byte 0xFF, the first byte of a JPEG.
    assertEquals(0xFF, new FileInputStream(t.substring(15)).read());
  }

  @Test
  public void videoAndAudioGoToDownloadProgress() throws Exception {
    for (int id : new int[]{R.id.save, R.id.share})
      for (String link : new String[]{Posts.VIDEO, Posts.AUDIO}) {
        RepostActivity a = open(post(link), 0);
        click(a, id);
        Intent d = Posts.next(a);
        assertEquals(DownloadProgress.class.getName(), d.getComponent().getClassName());
        // Comparing with == works here because link holds one of the two constants.
        assertEquals(media + (link == Posts.VIDEO ? "clip.mp4" : "song.mp3"), d.getStringExtra("path"));
        // Only share adds the repost extra.
        assertEquals(id == R.id.share, d.hasExtra("repost"));
      }
  }

  @Test
  public void gifCopiedMissingPictureErrorOrWait() throws Exception {
    StoryInfo si = post(Posts.PICTURE);
    si.photoHQ = media + "anim.gif";
    click(open(si, 0), R.id.save);
    String t = toast();
    // A GIF link is saved under a .gif name.
    assertTrue(t.endsWith(".gif"));
    // The file opens with the 'G' of the GIF header, so the GIF was written as GIF, not re-encoded
    // as JPEG.
    assertEquals('G', new FileInputStream(t.substring(15)).read());
    si.photoHQ = media + "none.jpg";
    RepostActivity a = open(si, 0);
    click(a, R.id.save);
    // Saving a picture that never loaded fails, while sharing it gets a wait message.
    assertEquals("Error", toast());
    click(a, R.id.share);
    assertEquals("Please wait until the media has loaded", toast());
  }

  @Test
  public void shareSavesShownPictureAndOpensChooser() throws Exception {
    RepostActivity a = loaded(post(Posts.PICTURE), 0);
    // placeLeft puts the band on the left before sharing.
    placeLeft(a);
    click(a, R.id.share);
    Intent chooser = Posts.next(a), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("image/jpeg", send.getType());
    assertEquals("Sunset & sea", send.getStringExtra(Intent.EXTRA_TEXT));
    // The shared JPEG has the band on the left, so share writes the picture as shown, with the
    // author drawn in.
    band(BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()), 3, false);
  }
}
