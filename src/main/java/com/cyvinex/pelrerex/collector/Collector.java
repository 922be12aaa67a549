/*
 * Fetches a SUI as JSON from the generator URL, keeps it in shared preferences according to its
 * lifetime, and then fires a tracking request with the SUI id. The request URL carries the device
 * type, operating system, technology and opt-in flag, and any stored SUI is passed to the
 * Transmitter along with it. loadSui runs this on a single background thread and returns a Future
 * of the raw JSON. loadSuiDeprecated hands the result to a callback on the UI thread. Both paths
 * create the Transmitter before fireTpRequest uses it.
 */
package com.cyvinex.pelrerex.collector;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvinex.pelrerex.PelreRexCallback;
import com.cyvinex.pelrerex.transmitter.Transmitter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Collector {

    private static final String TRK_REQUEST_URL = "https://<suiid>.trk.metrics.example/tp.gif";
    private static final String SHARED_PREFS_FILE = "Settings";
    private static final String FULL_SUI = "fullSui";

    private final Activity activity;
    private final Context context;

    private String suiUrl;
    private Transmitter transmitter;
    /**
     * Read once at construction to look up the cached SUI; manageSuiStorage writes through its own
     * handle on the same preferences file.
     */
    private SharedPreferences prefs;

    private Boolean optin;
    private Boolean fullSui = false;
    private PelreRexCallback pelreRexCallback;

    /**
     * Created per Collector and shut down after the first loadSui submit, so each Collector serves
     * a single loadSui call and a second call would be rejected by the executor.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The activity must not be null, since its application context is read at once; fullSui is
     * assigned exactly as given.
     */
    public Collector(String suiUrl, Boolean fullSui, Boolean optin, Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.suiUrl = suiUrl;
        this.optin = optin;
        this.fullSui = fullSui;
        prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Deprecated
    public Collector(String suiUrl, Boolean fullSui, Boolean optin, PelreRexCallback pelreRexCallback, Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.suiUrl = suiUrl;
        this.pelreRexCallback = pelreRexCallback;
        // A null fullSui keeps the default false, so the callback then receives only the id.
        if (fullSui != null)  {
            this.fullSui = fullSui;
        }
        this.optin = optin;
        prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Deprecated
    public void loadSuiDeprecated() {
        String extSui = prefs.getString(FULL_SUI, null);

        transmitter = new Transmitter();
        // The stored SUI, or null when none is kept, goes along with the request; the lambda runs
        // when the Transmitter delivers a response.
        transmitter.getSUI(getSuiUrlWithParameters(), extSui, (String sui) -> {
            // An empty response ends here without calling the callback or storing anything.
            if (sui.isEmpty()) {
                return;
            }
            try {
                JSONObject sui_json = new JSONObject(sui);
                String suiID = sui_json.getString("id");
                int lifetime = sui_json.getInt("lt");
                manageSuiStorage(lifetime, sui);

                // Posting to the UI thread lets the callback touch views; the tracking request
                // below is sent without waiting for the callback to run.
                activity.runOnUiThread(() -> {
                    if (fullSui) {
                        pelreRexCallback.callback(sui_json.toString());
                    } else {
                        pelreRexCallback.callback(suiID);
                    }
                });
                // Fire the tp.gif request once a suiID exists
                if (!suiID.isEmpty()) fireTpRequest(suiID, suiUrl);

            } catch (JSONException e) {
                // Malformed JSON or a missing id or lt key is only printed, and the callback is
                // never called.
                e.printStackTrace();
            }
        });
    }

    public Future<String> loadSui() {
        String extSui = prefs.getString(FULL_SUI, null);
        // The cached SUI is read on the caller's thread before the task is built; the task
        // fetches, validates by parsing and stores, then yields the raw JSON.
        FutureTask<String> task = new FutureTask<>(() -> {

            String suiJson = getSui(extSui);

            Sui sui = parseSuiResponse(suiJson);

            manageSuiStorage(sui.getLifetime(), suiJson);

            return suiJson;
        });

        // The task runs inside the executor job, so the returned Future completes before
        // handleSuiResponse fires the tracking request, and a caller waiting on get() does not
        // wait for tracking. A failed fetch makes task.get() throw, which is logged and skips
        // tracking.
        executor.submit(() -> {
            task.run();
            try {
                handleSuiResponse(task.get());
            } catch (Exception e) {
                Log.e("SuiLog", e.getMessage());
            }
        });
        // The submitted job still runs; the thread then ends instead of idling.
        executor.shutdown();

        return task;
    }

    /**
     * Parses the JSON a second time to get the id; an empty id means no tracking request is sent.
     */
    private void handleSuiResponse(String sui) {
        Sui suiDto = parseSuiResponse(sui);

        if (!suiDto.getId().isEmpty()) {
            fireTpRequest(suiDto.getId(), suiUrl);
        }
    }

    /**
     * Blocks the calling thread on the Transmitter's call. Any failure, and also an empty body,
     * becomes a RuntimeException that fails the surrounding FutureTask.
     */
    private String getSui(String extSui) {
        transmitter = new Transmitter();
        String sui;
        try {
            sui = transmitter.getSUI(getSuiUrlWithParameters(), extSui).call();
        } catch (Exception e) {
            throw new RuntimeException("Could not get the SUI from server. Error with message: " + e.getMessage() + "was thrown");
        }

        if (sui.isEmpty()){
            throw new RuntimeException("Empty JSON returned");
        }
        return sui;
    }

    /**
     * Used both inside this class and by PelreRex.getId to pull out the id. Invalid JSON or a
     * missing id or lt key is rethrown as a RuntimeException carrying only the message.
     */
    public Sui parseSuiResponse(String suiJson) {
        Sui suiDto = new Sui();
        try {
            JSONObject suiJsonObj = new JSONObject(suiJson);
            suiDto.setId(suiJsonObj.getString("id"));
            suiDto.setLifetime(suiJsonObj.getInt("lt"));

            return suiDto;
        } catch (JSONException e) {
            throw new RuntimeException("JSONException was thrown with message: " + e.getMessage());
        }
    }

    private void fireTpRequest(String suiID, String suiUrl) {
        // build tp request
        String tpRequestWithSuiId = TRK_REQUEST_URL.replace("<suiid>", suiID);
        String project = getProjectConfig(suiUrl);
        String trackingUrl = addParameters(tpRequestWithSuiId, project);
        // Fire tp request
        transmitter.fireTpRequest(trackingUrl);
    }

    private String getProjectConfig(String url) {
        if (url.isEmpty()) {
            return "";
        }
        // Get the project name from the sui generator url host
        String host;
        try {
            URL suiGeneratorUrl = new URL(url);
            host = suiGeneratorUrl.getHost();
        } catch (MalformedURLException e) {
            Log.e("SuiLog", e.getMessage());
            return "";
        }

        if (host.isEmpty()) {
            return "";
        } else {
            // remove the domain suffix from the sui server url
            return host.replace(".metrics.example", "");
        }
    }

    /**
     * Package-private, unlike the other helpers. The result has the form
     * base?r=package&p=project&m=no_mediaid, with package and project passed through Uri.encode.
     */
    String addParameters(String url, String project) {
        // build tp parameters
        String r_parameter = "r=" + Uri.encode(getPackageName(), "UTF-8");
        String p_parameter = "p=" + Uri.encode(project, "UTF-8");
        // Not using mediaid at the moment, so always using dummy value
        String m_parameter = "m=" + "no_mediaid";

        return url + "?" + r_parameter + "&" + p_parameter + "&" + m_parameter;
    }

    /**
     * A positive lifetime keeps the SUI, writing only when it differs from the stored one. A
     * lifetime of zero or below removes it, so the next request goes out without a stored SUI.
     * apply() writes asynchronously.
     */
    private void manageSuiStorage(int lifeTime, String sui) {
        // SUI-Store
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String extSui = prefs.getString(FULL_SUI, null);

        if (lifeTime > 0) {
            // positive lifetime: store the SUI if it changed
            if (!sui.equals(extSui)) {
                editor.putString(FULL_SUI, sui);
            }
        }
        if (lifeTime <= 0) {
            editor.remove(FULL_SUI);
        }
        editor.apply();
    }

    /**
     * With the fixed helpers this yields, for example,
     * suiUrl?dt=SMARTPHONE&o=Android&t=s2s-a&optin=true&f=json. optin is appended through string
     * conversion, so the Boolean prints as true or false.
     */
    private String getSuiUrlWithParameters() {
        String dt = getDeviceType();
        String o = getOperatingSystem();
        String t = getTechnology();

        return suiUrl
                + "?dt=" + Uri.encode(dt)
                + "&o=" + Uri.encode(o)
                + "&t=" + Uri.encode(t)
                + "&optin=" + optin
                + "&f=json";
    }

    // --- Gettter methods for variables for suiUrl -------------------------------------------------

    private String getPackageName() {
        return context.getPackageName();
    }


    /*
     * Returns the device type like 'SMARTPHONE', 'TABLET', 'TV'.
     */
    private String getDeviceType() {
        // Smartphone or Tablet
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager == null) {
            return "UNKNOWN";
        }
        int uiModeType = uiModeManager.getCurrentModeType();

        // The TV checks come before the screen-size test, so a large TV screen is reported as TV,
        // not TABLET, and a watch is reported as UNKNOWN.
        if (isFireTvDevice(context)) {
            return "TV";
        }

        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "TV";
        }

        if (uiModeType == Configuration.UI_MODE_TYPE_WATCH) {
            return "UNKNOWN";
        }

        int screenLayout = context.getResources().getConfiguration().screenLayout;

        boolean isScreenLarge = ((screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        // A large screen wins over the phone radio check, so a large device with telephony still
        // reports TABLET.
        if (isScreenLarge) {
            return "TABLET";
        }

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "UNKNOWN";
        }
        int phoneType = telephonyManager.getPhoneType();

        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            // only phone devices have a phone radio
            return "SMARTPHONE";
        }

        return "UNKNOWN";
    }


    /**
     * String.matches needs the whole model name to fit the pattern, so only that exact model
     * matches here; otherwise the package manager is asked for a system feature.
     */
    private static boolean isFireTvDevice(Context context) {
        if (context == null) {
            return false;
        }

        if (Build.MODEL.matches("AFTN")) {
            return true;
        }

        PackageManager packageManager = context.getPackageManager();

        return packageManager.hasSystemFeature("amazon.hardware.fire_tv");
    }

    private String getOperatingSystem() {
        return "Android";
    }

    /**
     * s2s-a (s2s=SuiToSui, a=android)
     */
    private String getTechnology() {
        return "s2s-a";
    }
}
