// Stand-in for the app SDK's event listener interface, which no registry here serves: only the one
// method that PelreRexBridge overrides. Not the SDK itself.
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timeInterval, int type, String message);
}
