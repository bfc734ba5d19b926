/*
 * Static helpers used across the app. GetStory downloads a post page and maps its meta and link
 * tags into a StoryInfo. loadStories and saveStories keep the kept posts as a JSON array in the
 * app folder, and AddAndSaveStory prepends one post by reading and rewriting that file. The rest
 * wrap clipboard access, package checks, launch and share intents, toasts, and screen-width
 * scaling and drawable release for views. The only state kept is the lazily decoded loading
 * bitmap.
 */
package com.weldelix.tumbdown.Util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.weldelix.tumbdown.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers: fetching a post, the kept list, the clipboard, installed apps and small view
 * and bitmap tasks.
 */
public class Util {

    /**
     * Matches a whole meta or link tag in any letter case; ATTRIBUTE then reads its attributes.
     */
    private static final Pattern TAG = Pattern.compile("<(meta|link)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a name of word characters, colons or hyphens, then a value in double quotes (group
     * 2) or single quotes (group 3); unquoted values are not matched.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    /** The post links ClipboardMonitor opens: Vine /v/, Instagram /p/, and tumblr.com/post/. */
    private static final Pattern POST_URL = Pattern.compile("https?://(www\\.)?(vine\\.co/v/|instagram\\.com/p/)");

    /**
     * Downloads the post page at link and reads its meta tags. Returns null when the page can't
     * be had.
     */
    public static StoryInfo GetStory(Activity activity, String link) {
        // A malformed link throws MalformedURLException, which is an IOException, so it also ends
        // in null.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            // Any status other than 200 returns null before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            // The \A delimiter makes the whole stream one token; an empty body gives no token.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String html = scanner.hasNext() ? scanner.next() : "";
            scanner.close();

            // og:* properties and meta names by their content, links as "rel:<rel>" by their href;
            // the first tag of a key wins
            Map<String, String> tags = new HashMap<>();
            Matcher tag = TAG.matcher(html);
            while (tag.find()) {
                Map<String, String> attributes = new HashMap<>();
                Matcher a = ATTRIBUTE.matcher(tag.group());
                while (a.find())
                    attributes.put(a.group(1).toLowerCase(), Html.fromHtml(a.group(2) != null ? a.group(2) : a.group(3)).toString());
                // A link tag is keyed on its rel, so rel="icon" becomes "rel:icon" and a link with
                // no rel becomes "rel:null". A meta tag is keyed on property if present, otherwise
                // on name.
                String key = tag.group(1).equalsIgnoreCase("link") ? "rel:" + attributes.get("rel")
                        : attributes.containsKey("property") ? attributes.get("property") : attributes.get("name");
                String value = tag.group(1).equalsIgnoreCase("link") ? attributes.get("href") : attributes.get("content");
                if (key != null && value != null && !tags.containsKey(key))
                    tags.put(key, value);
            }

            // Tags missing from the page leave their fields null.
            StoryInfo si = new StoryInfo();
            si.photoHQ = tags.get("og:image");
            si.videoHQ = tags.get("og:video");
            si.audioUrl = tags.get("og:audio");
            si.caption = tags.get("og:description");
            si.username = tags.get("author");
            if (tags.containsKey("rel:icon"))
                si.userPhoto = new URL(new URL(link), tags.get("rel:icon")).toString();
            si.isVideo = si.videoHQ != null;
            si.isAudio = si.audioUrl != null;
            // Set to true for every post built here.
            si.isStory = true;
            return si;
        } catch (IOException e) {
            Debug.e("GetStory", e.toString());
            return null;
        }
    }

    public static boolean IsValidUrl(String url) {
        // lookingAt anchors the Vine and Instagram pattern at the start of the text, so such a
        // link after other words fails. tumblr.com/post/ is accepted anywhere in the string.
        return url != null && (POST_URL.matcher(url).lookingAt() || url.contains("tumblr.com/post/"));
    }

    /**
     * The app folder, ending with a separator.
     */
    public static String getAppDataPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/TumbDown/";
    }

    /**
     * The kept posts, newest first; empty when none were kept.
     */
    public static List<StoryInfo> loadStories() {
        // A missing file gives this empty list; a read or parse error gives the posts read before
        // it.
        List<StoryInfo> stories = new ArrayList<>();
        File file = new File(getAppDataPath() + "stories.json");
        if (!file.exists())
            return stories;
        try {
            JSONArray array;
            try (InputStream in = new FileInputStream(file)) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // An empty file counts as an empty array.
                array = new JSONArray(scanner.hasNext() ? scanner.next() : "[]");
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                StoryInfo si = new StoryInfo();
                // optString with a null fallback keeps absent fields null. saveStories omits null
                // fields, because JSONObject.put with null removes the key, so nulls survive the
                // round trip.
                si.username = o.optString("username", null);
                si.caption = o.optString("caption", null);
                si.photoHQ = o.optString("photoHQ", null);
                si.videoHQ = o.optString("videoHQ", null);
                si.audioUrl = o.optString("audioUrl", null);
                si.userPhoto = o.optString("userPhoto", null);
                // An absent flag reads as false.
                si.isVideo = o.optBoolean("isVideo");
                si.isAudio = o.optBoolean("isAudio");
                si.isStory = o.optBoolean("isStory");
                stories.add(si);
            }
        } catch (IOException | JSONException e) {
            Debug.e("loadStories", e.toString());
        }
        return stories;
    }

    public static void saveStories(List<StoryInfo> stories) {
        try {
            JSONArray array = new JSONArray();
            for (StoryInfo si : stories)
                array.put(new JSONObject().put("username", si.username).put("caption", si.caption)
                        .put("photoHQ", si.photoHQ).put("videoHQ", si.videoHQ).put("audioUrl", si.audioUrl)
                        .put("userPhoto", si.userPhoto).put("isVideo", si.isVideo)
                        .put("isAudio", si.isAudio).put("isStory", si.isStory));
            // Creates the folder first, since FileOutputStream cannot create missing directories.
            new File(getAppDataPath()).mkdirs();
            // Each save replaces the whole file; a failure is only logged, so the caller gets no
            // signal.
            try (OutputStream out = new FileOutputStream(getAppDataPath() + "stories.json")) {
                out.write(array.toString().getBytes("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            Debug.e("saveStories", e.toString());
        }
    }

    public static void AddAndSaveStory(StoryInfo si) {
        // Works on the file, not on MainActivity's in-memory list, which sees the new post only
        // after reloading from storage.
        List<StoryInfo> stories = loadStories();
        stories.add(0, si);
        saveStories(stories);
    }

    /**
     * Opens a share chooser with the file at path and the text.
     */
    public static void shareFile(Activity activity, String path, String type, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        // The file goes as a file URI, and the text is added as EXTRA_TEXT.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        share.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_title)));
    }

    public static String getTextFromClipBoard(Context context) {
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // No clip, or a clip with no items, gives an empty string rather than null.
        if (clip == null || clip.getItemCount() == 0)
            return "";
        // coerceToText turns non-text items, such as a URI, into text.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    public static void copyToClipBoard(Context context, String label, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Clipboard change listeners exist from API 11 (HONEYCOMB).
     */
    public static boolean primaryClipChangedListenerIsAvaliable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            // Finding package info means the package is installed; NameNotFoundException means it
            // is not.
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkInstagramInstalled(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public static boolean checkVineInstalled(Context context) {
        return isPackageInstalled(context, "co.vine.android");
    }

    public static boolean checkTumblrInstalled(Context context) {
        return isPackageInstalled(context, "com.tumblr");
    }

    public static void openApp(Context context, String pkg, String activityName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(pkg, activityName);
        // NEW_TASK lets a non-activity context, such as the application context, start the launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openPlayStoreApp(Context context, String pkg) {
        // Opens the store's page for pkg through the market scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** The one loading picture, so that a card can tell it from a loaded one. */
    public static Bitmap loadingBitmap;

    public static void setLoadingBitmap(Activity activity, ImageView view) {
        // Decoded once and reused, so every card shows the same instance.
        if (loadingBitmap == null)
            loadingBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.loading);
        view.setImageBitmap(loadingBitmap);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The bitmap scaled to the screen width, keeping its proportions.
     */
    public static Bitmap getThumbnail(Context context, Bitmap bitmap) {
        int width = getScreenWidth(context);
        // The height follows the width ratio: a 640x480 picture on a 1080-wide screen gives 480 *
        // 1080 / 640 = 810. Math.max keeps a very wide picture at least 1 pixel tall.
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(bitmap.getHeight() * width / bitmap.getWidth(), 1), true);
    }

    /**
     * Detaches the drawables of view and its children and empties its groups, so a closed
     * screen lets go of its pictures.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
    }
}
