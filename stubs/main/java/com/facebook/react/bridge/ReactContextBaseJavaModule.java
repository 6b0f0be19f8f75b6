/* Stand-in for React Native's bridge (a host that can't run on the JVM): the base of the app's native modules. */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * The context is dropped here, so unlike React Native's base class there is no
   * getReactApplicationContext.
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }
}
