/*
 * Robolectric tests that drive the launcher and GetData. openCategory taps a launcher row and
 * starts the recorded intent. addGroups fills GetData's parallel lists directly, and Host.settle
 * waits for background work before the assertions. Fetches are counted by log lines under the tag
 * App and banner calls by lines under AdView, so each test reads behaviour from logs, view
 * visibility and the static page and category fields.
 */
package com.belvivex.groupforwhatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.CircleTransform;
import unnamed.ViewDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ListView categories;
    private Intent started;
    private ActivityController<GetData> controller;

    /**
     * Every test needs the signing certificate and ANDROID_ID that Host sets before any activity
     * starts.
     */
    @Before
    public void setUp() {
        Host.install();
    }

    /** Opens the launcher, taps a category and starts the activity that the tap asks for. */
    private GetData openCategory(int category) {
        // setup runs create, start and resume; the launcher's ListView is the only child of the
        // content frame.
        Activity launcher = Robolectric.buildActivity(HorizontalCoordinatorNtbActivity.class).setup().get();
        categories = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The click runs the launcher's listener, which sets the static fields; Robolectric
        // records the started intent instead of opening it, so the test takes that intent and
        // builds GetData from it.
        categories.performItemClick(categories.getChildAt(category), category, category);
        started = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(GetData.class, started).setup();
        return controller.get();
    }

    /** Puts groups into GetData's lists, as a list fetch would, and lays the list out. */
    private RecyclerView addGroups(GetData screen, int count, String language) {
        // The three lists are parallel, so each group adds one entry to each; idling the main
        // looper lets the RecyclerView lay out the new rows.
        for (int i = 0; i < count; i++) {
            screen.groupNames.add("Group " + i);
            screen.groupIds.add("" + i);
            screen.groupLanguages.add(language);
        }
        screen.adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.recyclerView;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a single tap, well short of the
        // long-press delay; idling then runs whatever the tap posted, such as showing a dialog.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ShadowLog keeps the entries for the whole test, so this is a running total.
     */
    private static int fetches() {
        return ShadowLog.getLogsForTag("App").size();
    }

    @Test
    public void launcherListsCategoriesAndOpensTheTappedOne() {
        // page starts at 7 so the assertion below shows that the tap resets it to 0.
        HorizontalCoordinatorNtbActivity.page = 7;
        openCategory(3);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < categories.getChildCount(); i++) {
            shown.add(((TextView) categories.getChildAt(i)).getText().toString());
        }
        assertArrayEquals(categories.getResources().getStringArray(R.array.categories), shown.toArray());
        assertEquals(3, HorizontalCoordinatorNtbActivity.selectedIndex);
        assertEquals(0, HorizontalCoordinatorNtbActivity.page);
        assertEquals(GetData.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void listIsFetchedWithANetworkElseTheRetryPanelShows() throws Exception {
        GetData online = openCategory(0);
        assertEquals(View.GONE, online.findViewById(R.id.noInternetLay).getVisibility());
        Host.settle();
        assertEquals(1, fetches());
        assertEquals(0, online.adapter.getItemCount());

        // The current network is kept so it can be restored after the offline part.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GetData offline = openCategory(0);
        View panel = offline.findViewById(R.id.noInternetLay);
        View retry = offline.findViewById(R.id.retry_btn_1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // With no network, retry leaves the panel up.
        retry.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        panel.setVisibility(View.VISIBLE);
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Three fetches in all: the online screen's first, then one from the retry button and one
        // from tapping the panel once the network is back.
        Host.settle();
        assertEquals(3, fetches());
    }

    @Test
    public void scrollingToTheEndFetchesTheNextPageOnce() throws Exception {
        GetData screen = openCategory(1);
        Host.settle();
        RecyclerView list = addGroups(screen, 20, "en");

        // 5000 px overshoots the 20 rows, reaching the end and asking for page 1; the small scroll
        // back and forth before that fetch ends must not raise it again.
        list.scrollBy(0, 5000);
        assertEquals(1, HorizontalCoordinatorNtbActivity.page);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        assertEquals(1, HorizontalCoordinatorNtbActivity.page);
        // The second logged fetch is that next-page request.
        Host.settle();
        assertEquals(2, fetches());

        assertEquals("a failed page is asked for again", 0, HorizontalCoordinatorNtbActivity.page);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        assertEquals(1, HorizontalCoordinatorNtbActivity.page);
    }

    @Test
    public void tappingARowOpensItsGroupDialog() throws Exception {
        GetData screen = openCategory(2);
        RecyclerView list = addGroups(screen, 1, "de");
        Host.settle();
        int fetched = fetches();

        // 10 px above the bottom lies below the single row, so no row is found and no dialog
        // opens.
        tap(list, 10, list.getHeight() - 10);
        assertNull(ShadowDialog.getLatestDialog());
        View row = list.getChildAt(0);
        tap(list, row.getWidth() / 2f, row.getHeight() / 2f);
        View dialog = ((ViewDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals("Group 0", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The language code de is shown as german, while an unknown code such as xx comes back
        // from getLanguageName unchanged.
        assertEquals("german", ((TextView) dialog.findViewById(R.id.sub_lug)).getText().toString());
        assertEquals("(Funny)", ((TextView) dialog.findViewById(R.id.sub_title)).getText().toString());
        assertEquals("xx", screen.getLanguageName("xx"));
        Host.settle();
        assertEquals("the group's details are fetched", fetched + 1, fetches());
    }

    @Test
    public void bannerFollowsTheActivity() {
        openCategory(0);
        // setup already logged loadAd and resume, so these three calls add pause, resume and
        // destroy to the expected order.
        controller.pause().resume().destroy();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView")) {
            calls.add(item.msg);
        }
        assertArrayEquals(new String[]{"loadAd", "resume", "pause", "resume", "destroy"}, calls.toArray());
    }

    /**
     * Native graphics give real pixels, so the test can read colours back from the decoded bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void groupIconIsLoadedCircleCropped() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 takes any free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            ImageView view = new ImageView(context);
            // Laying the view out at 20x20 gives Glide a target size; the 40x20 source, whose
            // shorter side is 20, comes out 20x20 after the crop.
            view.layout(0, 0, 20, 20);
            Glide.with(context).load(host + "/icon.png")
                    .transform(new BitmapTransformation[]{new CircleTransform(context)}).into(view);
            // Polls up to 100 times at 100 ms, idling the main looper each time so Glide can
            // deliver its result on the main thread.
            for (int wait = 0; wait < 100 && view.getDrawable() == null; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Bitmap shown = ((GlideBitmapDrawable) view.getDrawable().getCurrent()).getBitmap();
            assertEquals(20, shown.getWidth());
            assertEquals(20, shown.getHeight());
            // The centre lies inside the radius-10 circle and stays red; the corner (0, 0) lies
            // outside it and stays transparent.
            assertEquals(Color.RED, shown.getPixel(10, 10));
            assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
