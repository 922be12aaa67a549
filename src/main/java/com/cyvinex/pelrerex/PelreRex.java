package com.cyvinex.pelrerex;

import android.app.Activity;
import android.util.Log;

import com.cyvinex.pelrerex.collector.Collector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Static entry points for the SUI request. All overloads end in one of two methods: the
 * Future-returning one with four arguments, or the deprecated callback one with five.
 */
public class PelreRex {

    /**
     * Requests the SUI asynchronously. The returned Future yields the SUI-Id.
     * @param suiGeneratorUrl the SUI website address
     * @param optIn the opt-in flag sent to the SUI generator
     * @param activity - Pass the current Activity here in order to get the application context.
     */
    public static Future<String> getId(@NotNull final String suiGeneratorUrl,
                                @NotNull final Boolean optIn,
                                @Nullable final Activity activity) {
        // fullSui defaults to false, so the Future yields only the id.
        return getId(suiGeneratorUrl, false, optIn, activity);
    }

    /**
     * Requests the SUI asynchronously. The returned Future yields the SUI-Id, or the complete SUI as JSON.
     * @param suiGeneratorUrl the SUI website address
     * @param fullSui if true the complete SUI is got returned (as JSON) else only the SUI-Id is returned
     * @param optIn the opt-in flag sent to the SUI generator
     * @param activity - Pass the current Activity here in order to get the application context.
     */
    public static Future<String> getId(@NotNull final String suiGeneratorUrl,
                                       Boolean fullSui,
                                       @NotNull final Boolean optIn,
                                       @Nullable final Activity activity) {
        // A URL ending in "suiapi.html" is rejected before any request is sent. This path reports
        // it through the returned Future, while the callback path only logs it.
        if(suiGeneratorUrl.endsWith("suiapi.html")) {
            FutureTask<String> exceptionFutureTask = new FutureTask<>(() -> {
                throw new RuntimeException("Please change the suiGeneratorUrl in PelreRex.getID () to "
                        + " \"https://[country]-config.metrics.example/suigenerator\". For further information you can have a look at: http://help.metrics.example.");
            });
            // Running the task here completes it at once, so get() on the returned Future throws
            // an ExecutionException wrapping this RuntimeException instead of blocking.
            exceptionFutureTask.run();

            return exceptionFutureTask;
        }

        // Each call builds its own Collector, with a new single-thread executor and a fresh read
        // of the stored SUI.
        FutureTask<String> futureTask = new FutureTask<>(() -> {
            Collector collector = new Collector(suiGeneratorUrl, fullSui, optIn, activity);
            try {
                // Blocks until the Collector's executor has fetched, parsed and stored the SUI.
                // Failures inside loadSui arrive here as an ExecutionException.
                String sui = collector.loadSui().get();
                if (fullSui)  {
                    return sui;
                }

                // The same JSON is parsed again here only to read "id".
                return collector.parseSuiResponse(sui).getId();
            } catch (Exception e) {
                // Any failure surfaces from get() on the returned Future as an ExecutionException
                // whose cause chain holds the original error.
                throw new RuntimeException(e);
            }
        });

        // The task runs on its own thread, so this method returns at once and get() on the
        // returned Future waits for the network round trip.
        new Thread(futureTask).start();

        return futureTask;
    }

    /**
     * Requests the SUI asynchronously. The returned Future yields the SUI-Id.
     * @param suiGeneratorUrl the SUI website address
     * @param activity - Pass the current Activity here in order to get the application context.
     */
    public static Future<String> getId(@NotNull final String suiGeneratorUrl, @Nullable final Activity activity) {
        // optIn defaults to true and fullSui to false.
        return getId(suiGeneratorUrl, false, true, activity);
    }

    /**
     * Requests the SUI asynchronously. The returned Future yields the SUI-Id, or the complete SUI as JSON.
     *
     * @param suiGeneratorUrl the SUI website address
     * @param fullSui         if true the complete SUI is got returned (as JSON) else only the SUI-Id is returned
     * @param activity        - Pass the current Activity here in order to get the application context.
     */
    public static Future<String> getId(@NotNull final String suiGeneratorUrl, @Nullable final Activity activity, Boolean fullSui) {
        // optIn defaults to true.
        return getId(suiGeneratorUrl, fullSui, true, activity);
    }

    /**
     * DEPRECATED: Requests the SUI asynchronously and passes the SUI-Id (or the complete SUI as JSON) to the
     * callback on the UI thread.
     * @param suiGeneratorUrl the SUI website address
     * @param fullSui if true the complete SUI is got returned (as JSON) else only the SUI-Id is returned
     * @param optIn the opt-in flag sent to the SUI generator
     * @param callback - receives the data when it is received.
     * @param activity - Pass the current Activity here in order to get the UI thread.
     */
    @Deprecated
    public static void getId(@NotNull final String suiGeneratorUrl, Boolean fullSui, @NotNull final Boolean optIn, @NotNull final PelreRexCallback callback, @Nullable final Activity activity) {
        // Same URL check as the Future path, but here the callback is never invoked.
        if(suiGeneratorUrl.endsWith("suiapi.html")) {
            Log.e("SuiLog", "Please change the suiGeneratorUrl in PelreRex.getID () to "
                    + " \"https://[country]-config.metrics.example/suigenerator\". For further information you can have a look at: http://help.metrics.example.");
            return;
        }

        Collector collector = new Collector(suiGeneratorUrl, fullSui, optIn, callback, activity);
        // Returns at once. The callback fires later on the Activity's UI thread, and not at all
        // for an empty response or malformed JSON.
        collector.loadSuiDeprecated();
    }

    /**
     * DEPRECATED: Requests the SUI asynchronously and passes the SUI-Id to the callback on the UI thread.
     * @param suiGeneratorUrl the SUI website address
     * @param optIn the opt-in flag sent to the SUI generator
     * @param callback - receives the data when it is received.
     * @param activity - Pass the current Activity here in order to get the UI thread.
     */
    @Deprecated
    public static void getId(@NotNull final String suiGeneratorUrl,
                             @NotNull final Boolean optIn,
                             @NotNull final PelreRexCallback callback,
                             @Nullable final Activity activity) {
        getId(suiGeneratorUrl, false, optIn, callback, activity);
    }

    /**
     * DEPRECATED: Requests the SUI asynchronously and passes the SUI-Id to the callback on the UI thread.
     * @param suiGeneratorUrl the SUI website address
     * @param callback - receives the data when it is received.
     * @param activity - Pass the current Activity here in order to get the UI thread.
     */
    @Deprecated
    public static void getId(@NotNull final String suiGeneratorUrl,
                             @Nullable final PelreRexCallback callback,
                             @Nullable final Activity activity) {
        // optIn defaults to true and fullSui to false.
        getId(suiGeneratorUrl, false, true, callback, activity);
    }
}
