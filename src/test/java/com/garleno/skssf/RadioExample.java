/*
 * Runs the launcher screen once to look at it: it starts a StationServer on port 8117, launches
 * Radio117341 through RadioHost, prints the screen title, the station rows and the player line,
 * then draws the window into a PNG. The server is stopped in a finally block, so the port is freed
 * even when a step fails.
 */
package com.garleno.skssf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import station.StationServer;

/**
 * Starts the app on its launcher screen under Robolectric, standing for the Android host, with the
 * stand-in station server on port 8117 where the stations are; prints what the screen shows and
 * writes a picture of it to target/radio117341.png. Not run by default:
 * mvn -q test -Dtest=RadioExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioExample {

    @Test
    public void showLauncherScreen() throws Exception {
        StationServer server = new StationServer(8117, new File("stubs/station/feed.xml"));
        server.start();
        try {
            Radio117341 activity = new RadioHost().launch();
            System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
            for (String row : RadioHost.rows(activity)) {
                System.out.println("  " + row);
            }
            System.out.println("Now playing: " + RadioHost.text(activity, R.id.track_title)
                    + "  " + RadioHost.text(activity, R.id.time_current)
                    + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [pause] [stop]" : "  [play] [stop]"));

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and real pixels are drawn only
            // because the class runs in NATIVE graphics mode.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File png = new File("target/radio117341.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
