/*
 * Runs the news activity against a local station server on port 8117 and reports what it shows:
 * the server starts before the activity so the feed is there to fetch, the test waits for the
 * fetch and idles the main looper, then prints each laid-out row and draws the window into a PNG.
 * The finally block stops the server even when a step fails, which frees the port for the next
 * run.
 */
package com.garleno.skssf;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the news screen as the launcher would, with the stand-in station server serving the
 * station's feed on port 8117; prints what the screen shows and writes target/rss31969.png.
 * Run: mvn -q test -Dtest=RssExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RssExample {
    @Test
    public void showNews() throws Exception {
        station.StationServer server = new station.StationServer(8117, new File("stubs/station/feed.xml"));
        server.start();
        try {
            Rss31969 activity = Robolectric.buildActivity(Rss31969.class).setup().get();
            Rss31969Test.awaitFetch(activity);
            // Idling the main looper for half a second lets work queued on the main thread after
            // the fetch run, so the list has laid-out rows before they are read.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            RecyclerView list = activity.findViewById(R.id.rss_list);
            // getChildCount counts only the rows the RecyclerView has laid out, not every item of
            // the feed.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("- " + ((TextView) row.findViewById(R.id.rss_title)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.rss_date)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.rss_description)).getText()
                        + (row.findViewById(R.id.rss_thumbnail).getVisibility() == View.VISIBLE ? " | [thumbnail]" : ""));
            }
            View decor = activity.getWindow().getDecorView();
            // createBitmap needs a nonzero width and height, so this relies on setup() having laid
            // out the window.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/rss31969.png")) {
                // The quality argument has no effect on lossless PNG output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/rss31969.png");
        } finally {
            server.stop();
        }
    }
}
