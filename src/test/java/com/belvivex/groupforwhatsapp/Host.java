package com.belvivex.groupforwhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** What the system does for the app on a device, and Robolectric leaves to a run. */
class Host {

    /** A signing certificate for the app's own package (any bytes) and the device's ANDROID_ID. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ee1d0c0ffee");
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("background tasks did not end");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
