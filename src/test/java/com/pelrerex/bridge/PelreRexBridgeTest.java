/*
 * Checks that the bridge, looked up by name through PelreRexPackage, resolves its promise with the
 * issued SUI id while MetricsServer runs. After the server closes, the same bridge resolves with a
 * single null instead of rejecting. The stored fullSui and the tracking hit are checked exactly as
 * for a direct getId call.
 */
package com.pelrerex.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class PelreRexBridgeTest {

    @Test
    public void promiseResolvesWithTheIssuedIdOrNullWithoutServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplicationContext());
        // Makes the activity the context's current activity before the bridge is used.
        reactContext.onHostResume(activity);
        PelreRexBridge bridge = null;
        for (NativeModule module : new PelreRexPackage().createNativeModules(reactContext)) {
            if (module.getName().equals("PelreRexBridge")) {
                bridge = (PelreRexBridge) module;
            }
        }

        try (MetricsServer server = MetricsServer.start()) {
            String id = (String) resolve(bridge)[0];
            assertEquals(id, new JSONObject(activity.getSharedPreferences("Settings", 0).getString("fullSui", "{}")).getString("id"));
            // The generator URL's host gives the project p= of the tracking request.
            assertEquals("https://" + id + ".trk.metrics.example/tp.gif?r=" + activity.getPackageName()
                    + "&p=de-config&m=no_mediaid", server.awaitTrackingHits(1).get(0));
        }
        // The closed proxy port refuses the connection, and the bridge still resolves, with null,
        // rather than rejecting.
        assertArrayEquals(new Object[] {null}, resolve(bridge));
    }

    private static Object[] resolve(PelreRexBridge bridge) {
        AtomicReference<Object[]> resolved = new AtomicReference<>();
        // The resolved value is read right after the call, so this relies on the promise being
        // settled before the call returns. A rejection is ignored and leaves null.
        bridge.getGfkId(true, new PromiseImpl(resolved::set, rejected -> { }));
        return resolved.get();
    }
}
