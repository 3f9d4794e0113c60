/*
 * Starts the program end to end and records what the launcher activity ends up showing. A
 * LeapServer is started on port 8088 from stubs/leap-data, the package's launch intent is resolved
 * and its activity is built by Robolectric, and the main looper is then pumped for several seconds
 * so background work can post its results. The visible texts are written line by line to
 * target/screen.txt, and the decor view is drawn into target/screen.png. The server is stopped in
 * the finally block on every path, including the early return.
 */
package com.quarador.sgp.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarador.stub.LeapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * The program's start (README): the LEAP stand-in on 127.0.0.1:8088 (the launcher's ServerUrl), then Robolectric
 * creates MyApp from the manifest and starts the launcher activity;
 * what the screen shows is written to target/screen.txt and target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart
{
    @Test
    public void start() throws Exception
    {
        // The launch intent is resolved from the manifest before the server starts; it is null
        // when no activity is declared as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Port 8088 is fixed, so two runs at once, or any other process already holding that port,
        // will make the start fail.
        LeapServer server = LeapServer.start(8088, new File("stubs/leap-data"));
        try (PrintWriter out = new PrintWriter(new File("target/screen.txt"), "UTF-8"))
        {
            out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
            // With no launcher only the application line is written; the return still passes
            // through finally, so the server is stopped.
            if (launch == null)
            {
                return;
            }
            // The class name comes from the intent's component and is cast without a check;
            // setup() drives the activity through create, start and resume.
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
            // There are 50 rounds of 100 ms looper time each, followed by a 100 ms real sleep,
            // which is about 5 s of each kind. The sleep lets worker threads finish before the
            // next round runs whatever they posted to the main thread.
            for (int i = 0; i < 50; i++)
            {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            out.println("activity: " + activity.getClass().getName());
            texts(root, out);
            // A view that was never laid out reports 0 for its size, and Bitmap.createBitmap
            // rejects zero dimensions, so each side is raised to at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/screen.png"))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first in child order and prints each non-empty TextView text. A view
     * that is INVISIBLE or GONE is skipped together with all of its children, so hidden text never
     * reaches screen.txt.
     */
    private static void texts(View view, PrintWriter out)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
