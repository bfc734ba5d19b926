/*
 * Runs the app under Robolectric on a fixed 411×731 dp xhdpi screen with native graphics, so views
 * render real pixels. SplashScreen's started Intent is fed to MainActivity, whose whole window is
 * drawn into a bitmap and saved.
 */
package com.weldelix.tumbdown;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weldelix.tumbdown.Activity.MainActivity;
import com.weldelix.tumbdown.Activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches SplashScreen under Robolectric, follows it to
 * MainActivity and writes a screenshot of the main window to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Robolectric only records activities the splash starts, so its Intent is replayed by
        // hand, extras included.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View root = main.getWindow().getDecorView();
        // At xhdpi (2x) the decor view measures about 822×1462 px once setup() has laid it out.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so target must already exist there; PNG
        // ignores the quality 100.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: wrote target/main-screen.png");
    }
}
