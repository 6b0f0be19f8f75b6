/* Stand-in for React Native (a host that can't run on the JVM): holds the app's packages. */
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  /**
   * The application is dropped here, while React Native's host keeps it and returns it from
   * getApplication.
   */
  protected ReactNativeHost(Application application) {
  }

  protected abstract List<ReactPackage> getPackages();
}
