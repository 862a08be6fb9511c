/*
 * Starts the app the way the launcher would: it resolves the package's MAIN/LAUNCHER activity
 * through the package manager, builds that activity with the launch intent and settles the host.
 * Then it lays the window out at a fixed 480 by 800 pixels, prints the toolbar title, the visible
 * list rows and the player controls, and writes a PNG of the screen. NATIVE graphics mode is used
 * so that drawing to the bitmap produces real pixels.
 */
package com.miletia.trainsound.trainhorn;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the manifest's launcher activity is created and shown. Prints
 * what the screen shows and writes target/screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // The first match is used; if no launcher activity is declared, get(0) throws.
        ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(host.app, launcher.activityInfo.name);
        // setup() takes the activity through create, start, postCreate and resume before it is
        // read.
        AppCompatActivity activity = (AppCompatActivity) Robolectric
                .buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(AppCompatActivity.class), launch)
                .setup().get();
        host.settle();

        View screen = activity.getWindow().getDecorView();
        // Exact measure specs stand in for a real display, so the views get sizes and the list
        // creates its rows; the bitmap below has the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out are children, so rows beyond 800 pixels are
        // not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        System.out.println("Controls: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and writing fails if no target folder
        // exists there.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view that is missing yields an empty string, so the printout still completes.
        return view != null ? view.getText().toString() : "";
    }
}
