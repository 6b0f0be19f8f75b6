/* Stand-in for React Native's bridge (a host that can't run on the JVM): a native module, known by its name. */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
