/* Stand-in for React Native's bridge (a host that can't run on the JVM): a map that goes to JavaScript. */
package com.facebook.react.bridge;

public interface WritableMap {
  void putString(String key, String value);

  void putBoolean(String key, boolean value);

  String getString(String key);

  boolean getBoolean(String key);
}
