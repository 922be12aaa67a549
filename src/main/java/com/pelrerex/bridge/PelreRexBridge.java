/*
 * Exposes a getGfkId method to React Native JavaScript under the module name "PelreRexBridge",
 * which asks PelreRex.getId for a future id using the current activity, waits for it and resolves
 * the promise with the result.
 */
package com.pelrerex.bridge;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.cyvinex.pelrerex.PelreRex;
import com.nielsen.app.sdk.IAppNotifier;

import java.util.concurrent.Future;

public class PelreRexBridge extends ReactContextBaseJavaModule implements IAppNotifier {

  ReactApplicationContext context;

  public PelreRexBridge(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  @Override
  public String getName() {
    return "PelreRexBridge";
  }

  /**
   * Required by the implemented notifier interface; events are ignored here.
   */
  @Override
  public void onAppSdkEvent(long timeInterval, int type, String message) {}

  @ReactMethod
  public void getGfkId(boolean noOptout, Promise promise) {
    final Activity activity = context.getCurrentActivity(); 
    // Only noOptout comes from JavaScript; the other flag is fixed to false, and activity can be
    // null when no activity is in front.
    final Future<String>future = PelreRex.getId("https://de-config.metrics.example/suigenerator", false, noOptout, activity);

    String id = null;
    try {
      // Blocks the calling thread until the future completes; any exception leaves id null.
      id = future.get();
    } catch (Exception e) { }

    // Resolves with null when the id could not be obtained
    promise.resolve(id);
  }
}
