package com.weldelix.tumbdown.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Composes the author (avatar and @username on a band) onto a picture.
 */
public class BitmapUtil {

    /**
     * Returns a new bitmap; picture is left as it is. style: 1 light, 2 dark. position: 3 left,
     * 4 right (both centred vertically), 5 bottom, 6 top (both centred horizontally).
     */
    public static Bitmap CreateInstaPictureWithAuthor(Bitmap picture, Bitmap avatar, String username, int style, int position, Context context) {
        Bitmap result = picture.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        int h = Math.max(Math.max(result.getWidth(), result.getHeight()) / 10, 1);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(h / 2f);
        text.setColor(style == 2 ? Color.WHITE : Color.BLACK);
        String name = "@" + username;
        int w = h + (int) text.measureText(name) + h / 2;

        int x = position == 3 ? 0 : position == 4 ? result.getWidth() - w : (result.getWidth() - w) / 2;
        int y = position == 6 ? 0 : position == 5 ? result.getHeight() - h : (result.getHeight() - h) / 2;
        Paint band = new Paint();
        band.setColor(style == 2 ? 0xDD000000 : 0xDDFFFFFF);
        canvas.drawRect(x, y, x + w, y + h, band);
        int pad = h / 10;
        canvas.drawBitmap(avatar, null, new Rect(x + pad, y + pad, x + h - pad, y + h - pad), null);
        canvas.drawText(name, x + h, y + h * 2 / 3f, text);
        return result;
    }
}
