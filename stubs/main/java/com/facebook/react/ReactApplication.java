/* Stand-in for React Native (a host that can't run on the JVM): the application that holds the host. */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
