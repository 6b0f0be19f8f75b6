/*
 * Stand-in for React Native's activity (a host that can't run on the JVM). When it is created it does
 * the host's part: it creates the native modules of the application's packages with one
 * ReactApplicationContext, keeps them by name, and asks for the main component, which it prints in
 * place of running the JavaScript.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public abstract class ReactActivity extends Activity {
  private ReactApplicationContext reactContext;

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    reactContext = new ReactApplicationContext(getApplicationContext());
    for (ReactPackage reactPackage : ((ReactApplication) getApplication()).getReactNativeHost().getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.addNativeModule(module);
      }
    }
    System.out.println("main component " + getMainComponentName());
  }

  public ReactContext getCurrentReactContext() {
    return reactContext;
  }
}
