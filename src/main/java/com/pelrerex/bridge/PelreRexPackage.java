/*
 * Registers the PelreRexBridge native module with React Native and contributes no native views.
 */
package com.pelrerex.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class PelreRexPackage implements ReactPackage {

  /**
   * Builds a new bridge on every call, bound to the given context; callers find it by module name
   * or as the list's only element.
   */
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A React Native app lists this package to find the PelreRexBridge module.
    return Collections.singletonList(new PelreRexBridge(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No view managers, so React Native gets no native UI components from this package.
    return Collections.emptyList();
  }
}
