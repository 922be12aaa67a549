/*
 * Robolectric tests that drive PelreRex.getId against MetricsServer and check three things: the
 * value returned or passed to the callback, the JSON stored under fullSui in the Settings
 * preferences, and the tracking hits the server records. Each test gets a fresh server and
 * activity from setUp. The server is closed in tearDown. Tracking hits arrive after the future
 * resolves, so the tests wait for them through awaitTrackingHits or a sleep.
 */
package com.cyvinex.pelrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class PelreRexTest {

    /**
     * The tests expect p=de-config in tracking hits, taken from this host's first label.
     */
    private static final String URL = "https://de-config.metrics.example/suigenerator";

    private MetricsServer server;
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Started before any request, so the JVM's HTTPS proxy properties and default socket
        // factory already point at this server.
        server = MetricsServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void getIdStoresTheSuiAndFiresTheTrackingRequest() throws Exception {
        Future<String> future = PelreRex.getId(URL, activity);
        // getId returns before the request finishes; get() then blocks until the id arrives.
        assertFalse(future.isDone());
        String id = future.get();

        assertFalse(id.isEmpty());
        assertEquals(id, new JSONObject(prefs.getString("fullSui", "{}")).getString("id"));
        // Expected hit for this setup: the id as subdomain, the app's package name as r, de-config
        // from the generator host as p, and m=no_mediaid.
        assertEquals("https://" + id + ".trk.metrics.example/tp.gif?r=" + activity.getPackageName()
                + "&p=de-config&m=no_mediaid", server.awaitTrackingHits(1).get(0));
    }

    @Test
    public void secondCallSendsTheStoredSuiAndKeepsTheId() throws Exception {
        String first = PelreRex.getId(URL, activity).get();

        // The second call posts the stored SUI. The server finds that id among those it issued and
        // returns it again, so both calls give the same id.
        assertEquals(first, PelreRex.getId(URL, activity).get());
    }

    @Test
    public void fullSuiYieldsTheWholeJson() throws Exception {
        JSONObject sui = new JSONObject(PelreRex.getId(URL, activity, true).get());

        assertFalse(sui.getString("id").isEmpty());
        // The server only returns LIFETIME when optin=true, so this overload sends an opt-in.
        assertEquals(MetricsServer.LIFETIME, sui.getInt("lt"));
        assertEquals("Android", sui.getString("o"));
    }

    @Test
    public void optOutRemovesTheStoredSuiAndSendsNoTrackingRequest() throws Exception {
        // Seeds an earlier SUI so the test can see opt-out delete it; commit() writes
        // synchronously before getId runs.
        prefs.edit().putString("fullSui", "{\"id\":\"earlier\",\"lt\":5}").commit();

        // The false argument is sent as optin=false, for which the server returns an empty id.
        assertEquals("", PelreRex.getId(URL, false, activity).get());

        assertTrue(server.requests.get(0).contains("optin=false"));
        assertNull(prefs.getString("fullSui", null));
        // Tracking would come after the future resolves, so the test waits before checking that
        // none arrived.
        Thread.sleep(300);
        assertTrue(server.trackingHits().isEmpty());
    }

    @Test
    public void rejectedUrlAndUnservedPathFailTheFuture() {
        // A URL without the suigenerator path is rejected before any request is sent, and the
        // failure message names the expected path.
        ExecutionException rejected = assertThrows(ExecutionException.class,
                () -> PelreRex.getId("https://de-config.metrics.example/suiapi.html", activity).get());
        assertTrue(rejected.getCause().getMessage().contains("suigenerator"));
        assertTrue(server.requests.isEmpty());

        // This path passes the URL check, but the server answers 404, so reading the response
        // throws and the future fails.
        assertThrows(ExecutionException.class,
                () -> PelreRex.getId("https://de-config.metrics.example/unserved", activity).get());
    }

    @Test
    public void deprecatedCallbackReceivesTheIdOrJsonOnTheMainThread() throws Exception {
        String id = awaitCallback(false);
        assertFalse(id.isEmpty());
        assertEquals(id, new JSONObject(awaitCallback(true)).getString("id"));

        AtomicReference<String> never = new AtomicReference<>();
        // With the rejected URL the callback is never invoked, not even with an empty string.
        PelreRex.getId("https://de-config.metrics.example/suiapi.html", false, true, never::set, activity);
        // Runs anything already posted to the main looper, so a late callback would show up before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(never.get());
    }

    @Test
    public void deviceTypeFollowsTheDevice() throws Exception {
        // Expected order, traced through the steps below: GSM gives SMARTPHONE and no phone type
        // gives UNKNOWN. A large screen then gives TABLET. Television UI mode overrides that to
        // TV, and watch mode gives UNKNOWN even though the large-screen qualifier is still set.
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("SMARTPHONE", deviceType());

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("UNKNOWN", deviceType());

        RuntimeEnvironment.setQualifiers("+large");
        assertEquals("TABLET", deviceType());

        UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals("TV", deviceType());

        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_WATCH);
        assertEquals("UNKNOWN", deviceType());
    }

    private String deviceType() throws Exception {
        // dt is read from the full SUI, which the server copies from the request's dt parameter.
        return new JSONObject(PelreRex.getId(URL, activity, true).get()).getString("dt");
    }

    /**
     * Polls because the callback is posted to the main looper, and Robolectric runs such tasks
     * only when it is idled. It returns null if nothing arrives within five seconds.
     */
    private String awaitCallback(boolean fullSui) throws InterruptedException {
        AtomicReference<String> received = new AtomicReference<>();
        PelreRex.getId(URL, fullSui, true, sui -> {
            // Fails the test if the callback runs on any thread other than the main one.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            received.set(sui);
        }, activity);
        for (long deadline = System.currentTimeMillis() + 5000; received.get() == null
                && System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.get();
    }
}
