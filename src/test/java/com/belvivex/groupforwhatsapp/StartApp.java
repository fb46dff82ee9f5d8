/*
 * Runs the app once under Robolectric and reports what a user would see. The launcher opens, the
 * row chosen by the category system property is tapped, and GetData starts from the recorded
 * intent. After each screen settles, show prints its visible view tree with ids and texts and
 * saves a PNG of it. The run ends by printing GetData's row count and whether the no-internet
 * panel is shown.
 */
package com.belvivex.groupforwhatsapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as a user would: mvn -B test -Dtest=StartApp [-Dcategory=N] [-Dnetwork=off].
 * Prints both screens and saves them as target/launcher.png and target/getdata.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        // With -Dnetwork=off there is no active network from the start, before either activity is
        // created.
        if ("off".equals(System.getProperty("network"))) {
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(HorizontalCoordinatorNtbActivity.class, launch).setup().get();
        // Lets any background work the launcher started finish before its screen is captured.
        Host.settle();
        show(launcher, "launcher");

        // Defaults to 0 when -Dcategory is not given.
        int category = Integer.getInteger("category", 0);
        ListView categories = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        categories.performItemClick(categories.getChildAt(category), category, category);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the tap on category " + category + " started nothing", next);
        System.out.println("tapped category " + category + ", started " + next.getComponent().getClassName());

        // Log output goes to stdout only while GetData is created and its first fetch settles, so
        // only those lines are printed.
        ShadowLog.stream = System.out;
        GetData screen = Robolectric.buildActivity(GetData.class, next).setup().get();
        Host.settle();
        ShadowLog.stream = null;
        show(screen, "getdata");
        System.out.println("rows in the list: " + screen.adapter.getItemCount());
        System.out.println("noInternetLay shown: "
                + (screen.findViewById(R.id.noInternetLay).getVisibility() == View.VISIBLE));
    }

    private static void show(Activity activity, String name) throws Exception {
        // Drawing needs a laid-out decor view, which setup provides; the target directory must
        // already exist for the PNG to be written.
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + ") ==");
        print(decor, "");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped along with their subtrees, so the printed tree
        // matches what is on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id have NO_ID, which is -1, so only positive ids are looked up by entry
        // name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
