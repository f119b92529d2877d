/*
 * Renders one screen to look at by hand. It takes the screen name from the "screen" system
 * property and starts the stub server unless one already answers. It then builds the activity
 * named by the launcher entry that ends in that name, settles 3 s, draws the decor view into a PNG
 * and prints each attached list row. launcherIntent, launcherClass, find and rowText are shared
 * with the other tests, which use them to start screens and read their views.
 */
package com.torlavel.dennycaknan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: mvn -q test -Dtest=Launch -Dscreen=Audio610509. Starts the screen through its launcher
 * intent, lets it settle, writes target/screens/&lt;screen&gt;.png and prints the rows the list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // The default applies when -Dscreen is not given.
        String screen = System.getProperty("screen", "Audio610509");
        if (Host.startServer() == null) {
            System.out.println("stub server already running on 8765");
        }
        // Built before the activity so the services' bind mappings are in place when the screen
        // binds.
        Host host = new Host();
        // setup takes the activity through create, start, resume and visible, so the decor view
        // has been laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(launcherClass(screen), launcherIntent(screen)).setup().get();
        host.settle(3000);

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + screen + ".png");
        // mkdirs ignores a directory that already exists.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless; the quality argument has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen + ": " + activity.getTitle() + " -> " + png);
        // The first RecyclerView found depth-first; if there is none, no rows are printed.
        RecyclerView list = find(window, RecyclerView.class);
        // Only attached children are read, meaning the rows laid out on screen, not every adapter
        // item.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            System.out.println("  " + rowText(list.getChildAt(i)));
        }
    }

    /**
     * Searches the app's MAIN/LAUNCHER activities and matches on the suffix "." + screen, so a
     * class whose simple name only ends with the screen name does not match. It returns an
     * explicit copy of the launcher intent and throws when no entry matches.
     */
    static Intent launcherIntent(String screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                return new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        throw new IllegalArgumentException("no launcher entry for " + screen);
    }

    /**
     * The cast is unchecked; a non-Activity class would only fail once the activity is built.
     */
    @SuppressWarnings("unchecked")
    static Class<Activity> launcherClass(String screen) throws ClassNotFoundException {
        return (Class<Activity>) Class.forName(launcherIntent(screen).getComponent().getClassName());
    }

    /**
     * Pre-order, depth-first search: the view itself is checked first, then its children in order.
     * It returns the first match or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A TextView contributes its text only when VISIBLE; INVISIBLE and GONE both give "". Groups
     * join their children's non-empty texts with " | ", in child order. For example, a row with a
     * visible "a.wav", a gone subtitle and a visible "0:30" gives "a.wav | 0:30". Visibility is
     * checked on the TextView itself, not on its parents.
     */
    static String rowText(View row) {
        if (row instanceof TextView) {
            return row.getVisibility() == View.VISIBLE ? ((TextView) row).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            String part = rowText(((ViewGroup) row).getChildAt(i));
            if (part.length() > 0) {
                text.append(text.length() > 0 ? " | " : "").append(part);
            }
        }
        return text.toString();
    }
}
