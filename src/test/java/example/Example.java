/*
 * Prints the id, the full SUI and the bridge's resolved value, then the tracking hits those three
 * calls cause.
 */
package example;

import android.app.Activity;

import com.cyvinex.pelrerex.PelreRex;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.pelrerex.bridge.PelreRexBridge;
import com.pelrerex.bridge.PelreRexPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MetricsServer;

/**
 * The host's part: an app asks for the SUI from an Activity, a React Native host calls the bridge
 * through PelreRexPackage. Both reach the stand-in server. Run: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static final String URL = "https://de-config.metrics.example/suigenerator";

    @Test
    public void run() throws Exception {
        try (MetricsServer server = MetricsServer.start()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            System.out.println("id:       " + PelreRex.getId(URL, activity).get());
            System.out.println("full SUI: " + PelreRex.getId(URL, activity, true).get());

            ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplicationContext());
            reactContext.onHostResume(activity);
            // Index 0 works because the package returns a single-element list holding the bridge.
            PelreRexBridge bridge = (PelreRexBridge) new PelreRexPackage().createNativeModules(reactContext).get(0);
            // Each line prints on whatever thread settles the promise; a rejection only prints a
            // marker.
            bridge.getGfkId(true, new PromiseImpl(
                    resolved -> System.out.println("bridge:   " + resolved[0]),
                    rejected -> System.out.println("bridge rejected")));

            // Three hits are expected, one per SUI request: two direct calls and one through the
            // bridge. It waits up to five seconds and prints whatever has arrived.
            server.awaitTrackingHits(3).forEach(hit -> System.out.println("tracking: " + hit));
        }
    }
}
