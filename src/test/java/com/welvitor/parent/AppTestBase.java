/*
 * Gives each test a reset backend and a way to launch MainActivity with or without a token. Its
 * helpers reach views of the page on top and idle the main looper after UI actions, so posted work
 * runs before assertions.
 */
package com.welvitor.parent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.fragment.BaseFragment;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.parent.view.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * Runs each test in the app as it starts (ParentApp), against the seeded backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A fixed token for signed-in launches; tests look for it in the invite referrer.
     */
    protected static final String TOKEN = "token-pat";
    protected Backend backend;
    private static NetworkInfo network;

    @Before
    public void startBackend() throws Exception {
        // Backend.start() returns the instance that tests inspect, and reset() runs before every
        // test.
        backend = Backend.start();
        backend.reset();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 500 tries of 20 ms give about ten seconds. The condition is checked before each sleep,
        // so one that is already true costs nothing, and a final check makes the test fail with a
        // message.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * Starts MainActivity, signed in with the token when it is not null.
     */
    protected static MainActivity launch(String token) {
        // The token is stored before the activity is built because MainActivity.onCreate reads it
        // to choose the register page (null) or the device list.
        ServiceLocator.get(ObserverSettings.class).observerToken.set(token);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs the activity up to resumed; idling then runs the posted onEnter of the
        // first page.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Takes the active network away, or gives it back.
     */
    protected static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            // The static field keeps the network that was taken away; setOnline(true) before any
            // setOnline(false) sets the active network to null.
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    /**
     * The crash report files waiting to be sent.
     */
    protected static File[] stacktraces() {
        return RuntimeEnvironment.getApplication().getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        });
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * The page on top.
     */
    protected static BaseFragment top(FragmentActivity activity) {
        // Same rule as HostActivity.topPage(): the last BaseFragment listed wins, and null means
        // there is none.
        BaseFragment top = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            top = fragment instanceof BaseFragment ? (BaseFragment) fragment : top;
        }
        return top;
    }

    /**
     * A view of the page on top.
     */
    protected static <T extends View> T find(FragmentActivity activity, int id) {
        // Only searches the top page's view, so a view of a hidden page underneath is not found.
        return (T) top(activity).getView().findViewById(id);
    }

    /**
     * Sets the text without idling the looper, unlike click.
     */
    protected static void type(FragmentActivity activity, int id, String text) {
        ((TextView) find(activity, id)).setText(text);
    }

    protected static void click(FragmentActivity activity, int id) {
        find(activity, id).performClick();
        // Idling after the click lets posted page changes, onEnter calls and toasts happen before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(FragmentActivity activity, int id) {
        return ((TextView) find(activity, id)).getText().toString();
    }
}
