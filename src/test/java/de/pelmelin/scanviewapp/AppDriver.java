package de.pelmelin.scanviewapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import de.pelmelin.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric against the stand-in server: the profile as the Settings screen
 * stores it, the main looper with the app's AsyncTasks, and the screens that the app starts.
 */
public final class AppDriver {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final AtomicInteger tasks = new AtomicInteger();
    private static StubServer server;

    private AppDriver() {
    }

    /** The stand-in server of this test, on a free loopback port. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        return server;
    }

    /**
     * A stand-in server with its start data, and profile 1 pointed at it with the given user and
     * password; from here on the app's AsyncTasks run one after another on a counted worker.
     */
    public static void profile(boolean signOn, String user, String password) throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        ShadowPausedAsyncTask.overrideExecutor(runnable -> {
            tasks.incrementAndGet();
            worker.execute(() -> {
                try {
                    runnable.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        prefs().edit()
                .putString("active_profile", "1")
                .putString("scanview_server_1", "127.0.0.1:" + server().port())
                .putString("scanview_server_baseurl_1", "sv/")
                .putString("scanview_server_username_1", user)
                .putString("scanview_server_password_1", password)
                .putBoolean("use_sign_on_data_1", signOn)
                .commit();
    }

    /** The app's default preferences, where the profiles keep their settings. */
    public static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, delayed posts included, until the app's AsyncTasks have finished. */
    public static void idle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(20);
        } while ((tasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, without moving its clock, until the app's AsyncTasks have finished (a snackbar stays up). */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (tasks.get() > 0 && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The snackbar's text once the screen's tasks are done, read before its time runs out. */
    public static String snackbarAfterTasks(Activity activity) throws InterruptedException {
        settle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The screen that {@code from} started last, which must be of the given class, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
