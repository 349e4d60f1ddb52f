package misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.MangaSites;

/**
 * Runs the app as a user does: the launcher activity resolved from the manifest's MAIN/LAUNCHER
 * intent in the application the host created, views tapped, the next screen built from the intent
 * the app started, and the sites answered by the stand-in through the proxy setting.
 */
final class Apps {

    private Apps() {
    }

    /** Starts the stand-in sites on a free port and points the JVM's HTTP and HTTPS proxies at it. */
    static MangaSites startSites() throws IOException {
        MangaSites sites = MangaSites.start(0, Paths.get("stubs/sites/catalogue.txt"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sites.port()));
        // https addresses go through the stand-in's CONNECT tunnel, and its certificate is trusted as on a device
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(sites.tlsPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(sites.trustingSocketFactory());
        // jsoup then fetches with HttpURLConnection, as it does on Android, which honours the proxy
        System.setProperty("jsoup.useHttpClient", "false");
        return sites;
    }

    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    private static Context lastApp;

    /** Starts the app anew: the screens of an earlier run are closed first. */
    static Activity launch() {
        for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
        screens.clear();
        Context app = RuntimeEnvironment.getApplication();
        if (app != lastApp) {
            // each test has an application of its own, and Glide's singletons must follow it
            ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
            ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
            ReflectionHelpers.setStaticField(DiskLruCacheWrapper.class, "wrapper", null);
            lastApp = app;
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Builds the activity the given one started last, checking that it is of the expected class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return expected.cast(start(intent));
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the device to landscape; returns the activity that shows afterwards. */
    static Activity rotate(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == activity) {
                RuntimeEnvironment.setQualifiers("+land");
                Configuration landscape = new Configuration(activity.getResources().getConfiguration());
                landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
                return screen.configurationChange(landscape).get();
            }
        }
        throw new IllegalArgumentException("not a screen of this run");
    }

    /** Runs the main looper until the condition holds, while the app's threads fetch. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // a short step of the clock lets the views lay out what arrived
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until a view of the activity shows the text (a crouton, a label, a row). */
    static void expect(Activity activity, String text) {
        waitUntil("a view showing " + text, () -> find(activity.getWindow().getDecorView(), text) != null);
    }

    /** Taps the view showing this text, as a finger does, once it shows. */
    static void tap(Activity activity, String text) {
        expect(activity, text);
        View view = find(activity.getWindow().getDecorView(), text);
        // the touch lands on the view that handles it, the text's own or a parent's
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
    }

    /** The texts the view and its children show, in drawing order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
