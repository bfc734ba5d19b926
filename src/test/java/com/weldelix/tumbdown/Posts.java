package com.weldelix.tumbdown;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import posthost.PostHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test data: the stand-in post host (stubs/posthost) on a folder with a picture post (post/1, with
 * author and icon), a video post (post/2), an audio post (post/3) and a page with no media
 * (post/4). The app fetches post links through it as an HTTP proxy; media links name it directly.
 */
public class Posts {

    public static final String PICTURE = "http://someblog.tumblr.com/post/1";
    public static final String VIDEO = "http://someblog.tumblr.com/post/2";
    public static final String AUDIO = "http://someblog.tumblr.com/post/3";
    public static final String NO_MEDIA = "http://someblog.tumblr.com/post/4";
    public static final String MISSING = "http://someblog.tumblr.com/post/99";
    static String media;

    /** Starts the host once; returns the base of the media links. */
    public static synchronized String start() throws Exception {
        if (media != null)
            return media;
        File folder = Files.createTempDirectory("posts").toFile();
        PostHost host = PostHost.start(0, folder);
        media = "http://127.0.0.1:" + host.port() + "/media/";
        new File(folder, "media").mkdirs();
        image(folder, "media/pic.jpg", "jpg", Color.RED, 400, 300);
        image(folder, "media/anim.gif", "gif", Color.GREEN, 40, 30);
        image(folder, "media/avatar.png", "png", Color.BLUE, 64, 64);
        Files.write(new File(folder, "media/clip.mp4").toPath(), new byte[4096]);
        Files.write(new File(folder, "media/song.mp3").toPath(), new byte[2048]);
        page(folder, 1, "<meta property=\"og:image\" content=\"" + media + "pic.jpg\"><meta property=\"og:description\" content=\"Sunset &amp; sea\">"
                + "<meta name=\"author\" content=\"alice\"><link rel=\"icon\" href=\"/media/avatar.png\">");
        page(folder, 2, "<meta content=\"" + media + "clip.mp4\" property=\"og:video\"><meta property='og:image' content='" + media + "pic.jpg'>");
        page(folder, 3, "<meta property=\"og:audio\" content=\"" + media + "song.mp3\"><meta name=\"author\" content=\"bob\">");
        page(folder, 4, "<meta property=\"og:description\" content=\"Just text\">");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.port()));
        return media;
    }

    static void page(File folder, int n, String head) throws Exception {
        new File(folder, "post/" + n).mkdirs();
        Files.write(new File(folder, "post/" + n + "/index.html").toPath(),
                ("<html><head>" + head + "</head><body>post</body></html>").getBytes("UTF-8"));
    }

    static void image(File folder, String name, String format, Color color, int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        ImageIO.write(image, format, new File(folder, name));
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity that a started; returns its intent. */
    public static Intent next(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }
}
